/*
 * Animates a quick-menu child panel opening in one ListView row and closing in another, with both
 * driven by a single 200 ms Animation. startMenuAnimation finds the on-screen rows for the two
 * adapter positions, records them in a static pair that isMenuPosition reads, and starts the same
 * QuickMenuAnimation on both panels. On each frame the animation changes the panels' bottom
 * margins. If the opening row would then extend past the usable list bottom, it scrolls the list
 * so the row ends there. The recorded positions are cleared after the final frame; on
 * pre-Honeycomb systems nothing animates and only a posted scroll adjustment runs.
 */
package com.zaltatro.fm.mycenter;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmDimenRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.LogUtil;

/**
 * 快捷菜单动画工具类
 */
public class QuickMenuUtils {
    /**
     * Adapter positions of the animated rows: index 0 for the expanding row, index 1 for the
     * collapsing one, and -1 for none. The pair is static, so a new call overwrites the pair of an
     * animation that is still running.
     */
    private static final int menuPositions[] = {-1, -1};
    
    /**
     * 开始快捷菜单动画
     * @param expandPosition 展开动画item在adapter中的position
     * @param collapsePosition 收起动画item在adapter中的position
     * @param listView 列表
     */
    public static void startMenuAnimation(int expandPosition, int collapsePosition, ListView listView) {
    	// Passes hideBar as true, so the playing bar height is not subtracted from the list's
    	// usable bottom.
    	startMenuAnimation(expandPosition, collapsePosition, listView, true);
    }
    
    
    /**
     * 开始快捷菜单动画
     * @param expandPosition 展开动画item在adapter中的position
     * @param collapsePosition 收起动画item在adapter中的position
     * @param listView 列表
     * @param hideBar 是否隐藏播放bar
     */
    public static void startMenuAnimation(int expandPosition, int collapsePosition, ListView listView, boolean hideBar) {
		// The animation object is still built on this path, so its constructor hides the expanding
		// panel and shows the collapsing one at once. menuPositions is not updated here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// 低版本系统不执行动画，只在下一帧调整列表位置
			final QuickMenuAnimation anim = new QuickMenuAnimation(expandPosition, collapsePosition, listView, hideBar);
			listView.post(new Runnable() {
				{
					if (DebugFlags.enabled) {
						System.out.println(Hack.class);
					}
				}

				@Override
				public void run() {
					anim.adjustSelection();
				}
			});
			return;
		}

		// The positions are recorded before any view lookup, so isMenuPosition reports both rows
		// even when one is off screen and gets no animation.
		setMenuPositions(expandPosition, collapsePosition);

		View expandView = null;
		View collapseView = null;
		View expandDivider = null;
		View collapseDivider = null;
		
		// The panel of the row at expandPosition goes into collapseView and its divider is hidden,
		// while the panel at collapsePosition goes into expandView and its divider is shown. Both
		// receive the same animation, so this assignment only decides divider visibility.
		if (expandPosition >= 0) {
			// 拿展开动画的快捷菜单得到要执行动画的view
			View item = getVisibleChildAt(listView,expandPosition);
			if (item != null) {
				collapseView = item.findViewById(FmIdRes.fm_mine_item_child_view);
				collapseDivider = item.findViewById(FmIdRes.fm_channel_divider);
			}
			if (collapseView == null && item != null) {
				collapseView = item.findViewById(FmIdRes.fm_mine_item_child_view);
				collapseDivider = item.findViewById(FmIdRes.fm_channel_divider);
			}
		}
		
		if (collapsePosition >= 0) {
			// 拿收起动画的快捷菜单得到要执行动画的view
			View item = getVisibleChildAt(listView,collapsePosition);
			if (item != null) {
				expandView = item.findViewById(FmIdRes.fm_mine_item_child_view);
				expandDivider = item.findViewById(FmIdRes.fm_channel_divider);
			}
			if (expandView == null && item != null) {
				expandView = item.findViewById(FmIdRes.fm_mine_item_child_view);
				expandDivider= item.findViewById(FmIdRes.fm_channel_divider);
			}
		}
    	
    	// 新建动画对象
    	QuickMenuAnimation anim = new QuickMenuAnimation(expandPosition, collapsePosition, listView, hideBar);

		if (collapseView != null) {
	    	// 开始收起动画
			collapseView.startAnimation(anim);
			if (collapseDivider != null) {
				collapseDivider.setVisibility(View.GONE);
			}
		}
		
		if (expandView != null) {
			// 开始展开动画
			expandView.startAnimation(anim);
			if (expandDivider != null) {
				expandDivider.setVisibility(View.VISIBLE);
			}
		}
    }
    
    /**
     * 判断是不是菜单项的position
     * @param position
     * @return 此position是不是菜单项的position
     */
    public static boolean isMenuPosition(int position) {
    	// The >= 0 check keeps -1, the "none" marker, from ever matching.
    	return position >= 0 && (menuPositions[0] == position || menuPositions[1] == position);
    }
        
    /**
     * Called once, after the animation's final frame has been applied.
     */
    private static void resetMenuPositions() {
    	menuPositions[0] = -1;
    	menuPositions[1] = -1;
    }
    
    private static void setMenuPositions(int expandPosition, int collapsePosition) {
		if (expandPosition >= 0) {
			menuPositions[0] = expandPosition;
		} else {
			menuPositions[0] = -1;
		}
		
		if (collapsePosition >= 0) {
			menuPositions[1] = collapsePosition;
		} else {
			menuPositions[1] = -1;
		}
    }
    
	// 根据position在ListView上得到可见的view
	public static View getVisibleChildAt(ListView listView, int position) {
		// Converts an adapter position to a child index. Adapter position p sits at list position
		// p + headers, and the children start at the first visible list position. Example: first
		// visible 5, one header, p = 6 gives 6 - (5 - 1) = 2. Rows outside the visible children
		// return null.
		position = position - (listView.getFirstVisiblePosition()-listView.getHeaderViewsCount());
		return position >= 0 && position < listView.getChildCount() ? listView.getChildAt(position) : null;
	}
	
    /**
     * Resizes each panel by animating its bottom margin between -itemHeight (fully tucked away)
     * and 0, with no scaling. The finished flag makes the end-of-animation cleanup run only once.
     */
    public static class QuickMenuAnimation extends Animation {
    	private ListView listView;
    	private boolean finished;
    	private int expandPosition = -1;
    	private int collapsePosition = -1;
    	private View expandView;
    	private View collapseView;
    	private LinearLayout.LayoutParams expandParams;
    	private LinearLayout.LayoutParams collapseParams;
    	/**
    	 * Row bottom and height are captured at construction, before expansion, and every frame's
    	 * overflow check is built on them.
    	 */
    	private int expandViewBottom;
    	private int expandViewHeight;
    	private int listBottom;
    	private int itemHeight;
    	/**
    	 * Bottom margins set in the most recent partial frame, used to work out where the opening
    	 * row currently ends.
    	 */
    	private int expandedMargin;
    	private int collapsedMargin;
    	private View expandMoreButton;
    	private View collapseMoreButton;

    	/**
		 * 快捷菜单动画
		 * 
		 * @param expandPosition
		 *            展开动画item在adapter中的position
		 * @param collapsePosition
		 *            收起动画item在adapter中的position
		 * @param listView
		 *            列表
		 * @param hideBar
		 *            是否隐藏播放bar
		 */
    	public QuickMenuAnimation(int expandPosition, int collapsePosition, ListView listView, boolean hideBar) {
    		if (DebugFlags.enabled) {
    			System.out.println(Hack.class);
    		}
    		finished = false;
    		this.setDuration(200);
    		this.expandPosition = expandPosition;
    		this.collapsePosition = collapsePosition;
    		this.listView = listView;
    		Resources r = KGCommonApplication.getContext().getResources();
			// Usable bottom in pixels: the list height, minus the playing bar height unless
			// hideBar is set.
			int barHeight = hideBar ? 0 : r.getDimensionPixelSize(FmDimenRes.playing_bar_height_without_shadow);
    		listBottom = this.listView.getHeight() - barHeight;

    		if (expandPosition >= 0) {
    			// 拿到要展开的item的view
        		View item = getVisibleChildAt(this.listView, expandPosition);
    			if (item != null) {
    				expandViewBottom = item.getBottom();
    				expandViewHeight = item.getHeight();
    				expandView = item.findViewById(FmIdRes.fm_mine_item_child_view);
    				if (expandView == null) {
    					expandView = item.findViewById(FmIdRes.fm_mine_item_child_view);
    				}
    				if (expandView != null) {
    					// Hidden up front so the first frame starts from a closed panel.
    					expandView.setVisibility(View.GONE);
    					expandMoreButton = (ImageView) item.findViewById(FmIdRes.fm_mine_more_btn_view);
    					expandParams = (LinearLayout.LayoutParams) expandView.getLayoutParams();
    					// When both panels exist, the collapsing panel's height set below
    					// overwrites this value, so one height drives both margins.
    					itemHeight = expandParams.height;
    				} else {
    					LogUtil.debug("BLUE-QuickMenu", "got null expandView in menu animation");
    				}
    			}
    		}
    		
    		if (collapsePosition >= 0) {
    			// 拿到要收起的item的view
        		View item = getVisibleChildAt(this.listView, collapsePosition);
    			if (item != null) {
    				collapseView = item.findViewById(FmIdRes.fm_mine_item_child_view);
    				if (collapseView == null) {
    					collapseView = item.findViewById(FmIdRes.fm_mine_item_child_view);
    				}
    				if (collapseView != null) {
    					collapseView.setVisibility(View.VISIBLE);
    					collapseMoreButton = (ImageView) item.findViewById(FmIdRes.fm_mine_more_btn_view);
	    				collapseParams = (LinearLayout.LayoutParams) collapseView.getLayoutParams();
	    				itemHeight = collapseParams.height;
    				} else {
    					LogUtil.debug("BLUE-QuickMenu", "got null collapseView in menu animation");
    				}
    			}
    		}
    	}
    	
        @Override
        // 每次动画渲染时修改快捷菜单布局，并调整列表位置
        protected void applyTransformation(float interpolatedTime, Transformation t) {
        	super.applyTransformation(interpolatedTime, t);
        	if (interpolatedTime < 1f) {
        		// 将要展开的快捷菜单view逐渐从隐藏调整到可见
        		if (expandView != null) {
        			expandView.setVisibility(View.VISIBLE);
        			// With itemHeight 120 at interpolatedTime 0.25, the margin is -120 + 30 = -90,
        			// so 30 px are showing.
        			expandParams.bottomMargin = -itemHeight + (int)(itemHeight*interpolatedTime);
        			expandView.requestLayout();
        			expandMoreButton.requestLayout();
        			expandedMargin = expandParams.bottomMargin;
        		}
        		
        		// 将要收起的快捷菜单view逐渐从可见调整到隐藏
        		if (collapseView != null) {
        			collapseView.setVisibility(View.VISIBLE);
        			// With itemHeight 120 at 0.25, the margin is -30, so 90 px are still visible.
        			collapseParams.bottomMargin = -(int)(itemHeight*interpolatedTime);
        			collapseView.requestLayout();
        			collapseMoreButton.requestLayout();
        			collapsedMargin = collapseParams.bottomMargin;
        		}
        	} else if (!finished) {
        		if (expandView != null) {
        			// 将展开的快捷菜单view显示完全
        			expandParams.bottomMargin = 0;
        			expandedMargin = 0;
        			expandView.setVisibility(View.VISIBLE);
        			expandView.requestLayout();
        			expandMoreButton.requestLayout();
        		}
        		if (collapseView != null) {
        			// 将收起的快捷菜单view完全隐藏
        			collapseParams.bottomMargin = 0;
        			collapseView.setVisibility(View.GONE);
        			collapseView.requestLayout();
        			collapseMoreButton.requestLayout();
        		}
        		finished = true;
        		resetMenuPositions();
        	}
        	
        	if (expandView != null) {
	    		// 计算展开view完全打开时底部的绝对位置
	    		int expandViewFullBottom = expandViewBottom + itemHeight + expandedMargin;
	    		if (collapseView != null) {
	    			// When the closing row is above, its negative margin pulls the opening row up
	    			// by the same amount, so that shift is added.
	    			if (expandPosition > collapsePosition) {
	    				// 如果展开动画位于收起动画之后，此时收起的快捷菜单还没彻底收起要计算出来
	    				expandViewFullBottom += collapsedMargin;
	    			} else if (expandViewBottom + itemHeight < listBottom) {
	    				// 在展开动画位于收起动画之前，且展开项的底部不在展开时的快捷菜单的底部，该快捷菜单又还未彻底收起
	    				// 需要考虑它是否会遮盖界面
	    				expandViewFullBottom += collapsedMargin;
	    			}
	    		}

	    		// 如果完全展开时底部超出了屏幕，修改选择位置，顶部向上取一个偏移量将快捷菜单顶在屏幕底部
	    		if (expandViewFullBottom > listBottom) {
	    			// Adding the header count turns the adapter position into a list position, and
	    			// the offset puts the row's top at listBottom minus the row's current height.
	    			// Example: listBottom 1000, row 100, itemHeight 120, margin -60 gives a top of
	    			// 1000 - 160 = 840, so the row ends at 1000.
	    			listView.setSelectionFromTop(expandPosition+listView.getHeaderViewsCount(), listBottom - (expandViewHeight + itemHeight + expandParams.bottomMargin));
	    		}
        	}
        }
        
        /**
         * Runs the same overflow check as a frame, on the pre-Honeycomb path once the list has
         * laid out. It reads the margins straight from the layout params and adds the collapsing
         * panel's margin whenever that panel exists.
         */
        public void adjustSelection() {
        	if (expandView != null) {
        		int expandViewBottom = this.expandViewBottom + itemHeight + expandParams.bottomMargin;
        		if (collapseView != null) {
        			expandViewBottom += collapseParams.bottomMargin;
        		}
	    		if (expandViewBottom > listBottom) {
	    			listView.setSelectionFromTop(expandPosition+listView.getHeaderViewsCount(), listBottom - (expandViewHeight + itemHeight + expandParams.bottomMargin));
	    		}
        	}
        }
    }
}
