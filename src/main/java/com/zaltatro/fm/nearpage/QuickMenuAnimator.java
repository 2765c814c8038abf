/*
 * Animates one ListView row's menu area opening and another's closing by moving each area's bottom
 * margin every frame, and scrolls the list so the opening row stays on screen. The entry methods
 * record both positions in the shared static array, find each row's menu view among the visible
 * children, and start a single MenuAnimation on both views. The array is cleared when that
 * animation reaches its end, so isPositionExpanded reports a position only while its animation is
 * pending or running. Positions exclude header views, and a negative position means there is no
 * row on that side. Below API 11 nothing animates: a MenuAnimation is built and only its scroll
 * step is run.
 */
package com.zaltatro.fm.nearpage;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import com.zaltatro.resource.fm.FmDimenRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.LogUtil;

/**
 * 列表项菜单展开/收起动画
 */
public class QuickMenuAnimator {

    // 记录动画中展开/收起的position
    private static final int[] expandedPositions = new int[] { -1, -1 };

    /**
     * 执行fm_list_item的menu动画
     *
     * @param expandPosition 要展开的position
     * @param collapsePosition 要折叠的position
     * @param listView 主列表listView
     */
    public static void startMenuAnimation(int expandPosition,
            int collapsePosition, ListView listView) {
        // Defaults to a hidden playing bar, so the whole list height counts as visible.
        startMenuAnimation(expandPosition, collapsePosition, listView, true);
    }

    public static void startMenuAnimation(int expandPosition,
            int collapsePosition, ListView listView, Animation.AnimationListener listener) {
        // Same default as above, plus a listener that hears the single shared animation.
        startMenuAnimation(expandPosition, collapsePosition, listView, true, listener);
    }

    public static void startMenuAnimation(int expandPosition,
            int collapsePosition, ListView listView, boolean isPlayingBarHidden) {
        // No listener is attached in this form.
        startMenuAnimation(expandPosition, collapsePosition, listView, isPlayingBarHidden, null);
    }

    /**
     * 执行fm_list_item的menu动画
     *
     * @param expandPosition 要展开的position
     * @param collapsePosition 要折叠的position
     * @param listView 主列表listView
     * @param isPlayingBarHidden 底部播放条是否隐藏
     */
    public static void startMenuAnimation(int expandPosition,
            int collapsePosition, ListView listView, boolean isPlayingBarHidden, Animation.AnimationListener listener) {
        // 低于11的版本不执行动画
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // The constructor still sets the rows' menu visibility and records their geometry. The
            // scroll is posted to the list's queue, so it runs after this call returns.
            // expandedPositions is not touched on this path.
            final MenuAnimation animation = new MenuAnimation(expandPosition,
                    collapsePosition, listView, isPlayingBarHidden);
            listView.post(new Runnable() {

                @Override
                public void run() {
                    animation.scrollToKeepVisible();
                }
            });
            return;
        }

        // 设置展开位置属性
        setPositions(expandPosition, collapsePosition);

        // 初始化要展开和折叠的项
        View expandView = null;
        // A negative expandPosition skips the lookup and leaves expandView null.
        if (expandPosition >= 0) {
            // Null when the row is scrolled off screen; that side is then not animated.
            View child = getChildAtPosition(listView, expandPosition);
            if (child != null) {
                expandView = child.findViewById(FmIdRes.fm_list_item_child_view);
            }
            if (expandView == null && child != null) {
                expandView = child.findViewById(FmIdRes.fm_list_item_child_view);
            }
        }

        View collapseView = null;
        if (collapsePosition >= 0) {
            View child = getChildAtPosition(listView, collapsePosition);
            if (child != null) {
                collapseView = child.findViewById(FmIdRes.fm_list_item_child_view);
            }
            if (collapseView == null && child != null) {
                collapseView = child.findViewById(FmIdRes.fm_list_item_child_view);
            }
        }

        // 执行动画
        MenuAnimation animation = new MenuAnimation(expandPosition,
                collapsePosition, listView, isPlayingBarHidden);
        // One animation instance drives both items, so each frame updates both margins together.
        // The listener hears that one animation, whether it expands, collapses or both.
        animation.setAnimationListener(listener);
        // The same Animation instance is started on both views, so its applyTransformation can be
        // reached from either view; the finished flag inside keeps the end step to a single run.
        if (expandView != null) {
            expandView.startAnimation(animation);
        }
        if (collapseView != null) {
            collapseView.startAnimation(animation);
        }
    }

    /**
     * 是否为展开状态
     *
     * @param position 位置
     * @return true为展开，否则为收起
     */
    public static boolean isPositionExpanded(int position) {
        // Empty slots hold -1, and the guard keeps a negative query from matching them. While
        // recorded, both the expanding and the collapsing position count as expanded.
        return position >= 0
                && (expandedPositions[0] == position || expandedPositions[1] == position);
    }

    /**
     * 置位为未展开状态
     */
    private static void resetPositions() {
        expandedPositions[0] = -1;
        expandedPositions[1] = -1;
    }

    /**
     * 设置展开的位置
     *
     * @param expandPosition 要展开的item
     * @param collapsePosition 要收起的item
     */
    private static void setPositions(int expandPosition, int collapsePosition) {
        // 设置展开位置
        if (expandPosition >= 0) {
            // Any negative input is stored as -1, the empty marker shared with isPositionExpanded
            // and resetPositions.
            expandedPositions[0] = expandPosition;
        } else {
            expandedPositions[0] = -1;
        }

        // 设置收起位置
        if (collapsePosition >= 0) {
            expandedPositions[1] = collapsePosition;
        } else {
            expandedPositions[1] = -1;
        }
    }

    /**
     * 获取ListView中指定position对应的View
     *
     * @param listView listView
     * @param position position
     * @return 如果ListView中包含该View，则返回该View，否则返回null
     */
    public static View getChildAtPosition(ListView listView, int position) {
        // Converts an adapter position to a child index: adding the header count gives the list
        // position, and subtracting the first visible position gives the index. Example: 1 header,
        // first visible 5, position 6 gives 6 - (5 - 1) = 2.
        final int index = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
        // Rows outside the visible children have no view, so null is returned.
        if (index >= 0 && index < listView.getChildCount()) {
            return listView.getChildAt(index);
        }
        return null;
    }

    /**
     * Holds the state of both rows for one run. The constructor captures geometry, the menu areas
     * and their layout params. applyTransformation then moves the expanding area's bottomMargin
     * from -itemHeight to 0 and the collapsing area's from 0 to -itemHeight, which hides an area
     * behind a negative margin. Either side may be absent, and each step checks that side's child
     * view for null.
     */
    public static class MenuAnimation extends Animation {

        /** 要展开的position **/
        private int expandPosition = -1;
        /** 要收起的position **/
        private int collapsePosition = -1;
        /** 列表 **/
        private ListView listView;
        /** 是否动画结束 **/
        private boolean finished;
        /** 要展开的item bottom **/
        private int expandBottom;
        /** 要展开项的高度(收起状态) **/
        private int expandHeight;
        /** 要展开项中有文字叙述的区域 **/
        private View expandChild;
        /** 要展开项中图标按钮区域 **/
        private View expandMoreButton;
        /** 要展开项的LayoutParams **/
        private LayoutParams expandParams;
        /** 要收起项中有文字叙述的区域 **/
        private View collapseChild;
        /** 要收起项中图标按钮区域 **/
        private View collapseMoreButton;
        /** 要收起项的LayoutParams **/
        private LayoutParams collapseParams;
        /** item的高度 **/
        private int itemHeight;
        /** 列表可见高度 **/
        private int listHeight;
        /** 展开item marginBottom值 **/
        private int expandMargin;
        /** 收起item marginBottom值 **/
        private int collapseMargin;

        /**
         * constructor
         *
         * @param expandPosition 要展开的position
         * @param collapsePosition 要收起的position
         * @param listView listView
         * @param isPlayingBarHidden 底部PlayingBar是否隐藏
         */
        public MenuAnimation(int expandPosition, int collapsePosition,
                ListView listView, boolean isPlayingBarHidden) {
            // 初始值
            this.finished = false;

            // 定义动画时间
            setDuration(200);

            this.expandPosition = expandPosition;
            this.collapsePosition = collapsePosition;
            this.listView = listView;

            // 计算可见高度
            final Resources resources = KGCommonApplication.getContext().getResources();
            // The playing bar's height is subtracted only when the bar is shown. Example: a list
            // height of 1000 with a 100-pixel bar gives listHeight 900.
            final int playingBarHeight = !isPlayingBarHidden ? resources
                    .getDimensionPixelSize(FmDimenRes.playing_bar_height_without_shadow) : 0;
            this.listHeight = this.listView.getHeight() - playingBarHeight;

            // 初始化要展开的项
            if (expandPosition >= 0) {
                // 根据position定位要展开项
                View expandItem = getChildAtPosition(this.listView, expandPosition);

                // 需要展开的项
                if (expandItem != null) {

                    // 记录item高低
                    this.expandBottom = expandItem.getBottom();
                    // Bottom and height are read before the menu area is set to GONE below, so
                    // they describe the row as currently laid out.
                    this.expandHeight = expandItem.getHeight();

                    // 根据id定位item中需要收起/展开的区域
                    this.expandChild = expandItem.findViewById(FmIdRes.fm_list_item_child_view);
                    if (this.expandChild == null) {
                        this.expandChild = expandItem.findViewById(FmIdRes.fm_list_item_child_view);
                    }

                    // Without the menu area this side stays unset, and both applyTransformation
                    // and scrollToKeepVisible skip it.
                    if (this.expandChild != null) {
                        // 开头置位不可见
                        this.expandChild.setVisibility(View.GONE);

                        // 获得更多区域的按钮
                        this.expandMoreButton = expandItem.findViewById(FmIdRes.fm_near_more_btn_view);

                        // 取出LayoutParams
                        this.expandParams = (LayoutParams) this.expandChild
                                .getLayoutParams();
                        // The area's layout height is the distance its margin travels. If both
                        // rows are found, the collapsing row's height, read later, replaces this
                        // one.
                        this.itemHeight = this.expandParams.height;
                    } else {
                        LogUtil.debug("BLUE-QuickMenu", "got null expandView in menu animation");
                    }
                }
            }

            // 初始化要收起的项
            if (collapsePosition >= 0) {

                // 根据position定位要收起项
                View collapseItem = getChildAtPosition(this.listView, collapsePosition);

                // 需要收起的项
                if (collapseItem != null) {

                    // 根据id定位item中需要收起/展开的区域
                    this.collapseChild = collapseItem.findViewById(FmIdRes.fm_list_item_child_view);
                    if (this.collapseChild == null) {
                        this.collapseChild = collapseItem.findViewById(FmIdRes.fm_list_item_child_view);
                    }

                    // 需要收起的项，并获取高度
                    if (this.collapseChild != null) {
                        // 开头置位可视
                        this.collapseChild.setVisibility(View.VISIBLE);

                        // 获得更多区域的按钮
                        this.collapseMoreButton = collapseItem
                                .findViewById(FmIdRes.fm_near_more_btn_view);

                        // 取出LayoutParams
                        this.collapseParams = (LayoutParams) this.collapseChild
                                .getLayoutParams();
                        this.itemHeight = this.collapseParams.height;

                    } else {
                        LogUtil.debug("BLUE-QuickMenu", "got null collapseView in menu animation");
                    }
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // 动画还没有到结束
            if (interpolatedTime < 1) {
                // 需要展开的item
                if (this.expandChild != null) {
                    this.expandChild.setVisibility(View.VISIBLE);
                    // Starts fully hidden at -itemHeight and reaches 0 as time goes to 1. Example:
                    // itemHeight 120 at time 0.25 gives -120 + 30 = -90.
                    this.expandParams.bottomMargin = -this.itemHeight + (int) ((this.itemHeight) * interpolatedTime);
                    this.expandChild.requestLayout();
                    this.expandMoreButton.requestLayout();
                    // Kept for the scroll check below.
                    this.expandMargin = this.expandParams.bottomMargin;
                }

                // 需要收起的item
                if (this.collapseChild != null) {
                    this.collapseChild.setVisibility(View.VISIBLE);
                    // Goes from 0 toward -itemHeight; at time 0.25 with itemHeight 120 it is -30.
                    this.collapseParams.bottomMargin = -(int) ((this.itemHeight) * interpolatedTime);
                    this.collapseChild.requestLayout();
                    this.collapseMoreButton.requestLayout();
                    this.collapseMargin = this.collapseParams.bottomMargin;
                }
            } else {
                // 动画已经结束
                if (!this.finished) {
                    // 需要展开的item
                    if (this.expandChild != null) {
                        // In the final state the opened area sits at margin 0. The closed area has
                        // its margin reset to 0 but is GONE, so it takes no space.
                        this.expandParams.bottomMargin = 0;
                        this.expandChild.setVisibility(View.VISIBLE);
                        this.expandChild.requestLayout();
                        this.expandMoreButton.requestLayout();
                    }

                    // 需要收起的item
                    if (this.collapseChild != null) {
                        this.collapseParams.bottomMargin = 0;
                        this.collapseChild.setVisibility(View.GONE);
                        this.collapseChild.requestLayout();
                        this.collapseMoreButton.requestLayout();
                    }

                    // 动画已结束
                    this.finished = true;

                    // 重置当前位置标记
                    resetPositions();
                }
            }

            // Runs on every call, including after the end step. actualHeight estimates where the
            // opened row's bottom lies: with expandBottom 800, itemHeight 120 and expandMargin -90
            // it is 830.
            if (this.expandChild != null) {
                // 计算触底
                int actualHeight = this.expandBottom + this.itemHeight
                        + this.expandMargin;
                if (this.collapseChild != null) {
                    // A collapsing row above the expanding one shrinks by its negative margin and
                    // pulls the expanding row up. Otherwise the collapse margin is counted only
                    // when the row plus its full menu already ends above listHeight.
                    if (this.expandPosition > this.collapsePosition) {
                        actualHeight += this.collapseMargin;
                    } else if (this.expandBottom + this.itemHeight < this.listHeight) {
                        actualHeight += this.collapseMargin;
                    }
                }

                // 滚动to keep visible
                if (actualHeight > this.listHeight) {
                    // Places the row's top so that its bottom, including the menu's current
                    // height, meets the visible bottom. Example: listHeight 900, expandHeight 100,
                    // itemHeight 120 and margin -90 give a top of 900 - 130 = 770.
                    this.listView.setSelectionFromTop(this.expandPosition
                            + this.listView.getHeaderViewsCount(), this.listHeight
                            - (this.expandHeight + this.itemHeight + this.expandParams.bottomMargin));
                }
            }
        }

        /**
         * 直接进行滚动，不进行动画
         */
        public void scrollToKeepVisible() {
            // Uses the margins currently held in the layout params rather than the values
            // applyTransformation records.
            if (this.expandChild != null) {
                // 计算触底
                int totalHeight = this.expandBottom + this.itemHeight + this.expandParams.bottomMargin;
                if (this.collapseChild != null) {
                    totalHeight += this.collapseParams.bottomMargin;
                }

                // 滚动to keep visible
                if (totalHeight > this.listHeight) {
                    // Same top offset as in applyTransformation, computed with the current
                    // bottomMargin.
                    this.listView.setSelectionFromTop(this.expandPosition
                            + this.listView.getHeaderViewsCount(), this.listHeight
                            - (this.expandHeight + this.itemHeight + this.expandParams.bottomMargin));
                }
            }
        }
    }
}
