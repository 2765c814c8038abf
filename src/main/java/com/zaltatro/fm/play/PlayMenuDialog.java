/*
 * Shows a bottom pop-up menu for the play page with back, download, share and Unicom-flow entries.
 * Clicks are debounced to one per second, and most branches end by dismissing the menu. The
 * constructor hides the page's control pane by broadcast and starts a background HandlerThread.
 * dismiss() broadcasts that the pane should show again and quits that thread. The menu background
 * is cut from the bottom of FmPlayFragment's blurred bitmap, scaled to the menu's height. Share
 * and the back/download fallbacks require network and login.
 */
package com.zaltatro.fm.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.business.unicom.UnicomFlowManager;
import com.zaltatro.common.business.unicom.UnicomFlowConfig;
import com.zaltatro.common.constant.PathConstants;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.framework.component.base.BaseDialog;
import com.zaltatro.fm.play.adapter.PlayItemFragment;
import com.zaltatro.fm.share.RadioShareTask;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.views.FmCoolDialog;
import com.zaltatro.resource.fm.FmColorRes;
import com.zaltatro.resource.fm.FmDimenRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;
import com.zaltatro.resource.fm.FmStyleRes;

import java.util.HashMap;

/**
 * 播放页菜单对话框
 */
public class PlayMenuDialog extends BaseDialog implements
        View.OnClickListener {
    private ImageView backgroundImage;// 背景图片
    private AudioManager audioManager;
    @SuppressLint("HandlerLeak")
    private Handler handler;
    private PlayItemFragment fragment;
    private HandlerThread handlerThread;

    /**
     * Time of the last accepted click. It starts at 0, so the first click always passes.
     */
    private long lastClickTime;
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks less than 1000 ms after the last accepted one are ignored, and the timestamp is
        // not updated for them.
        if (System.currentTimeMillis() - lastClickTime < 1000) {
        	return;
        }

        lastClickTime = System.currentTimeMillis();
        if (id == FmIdRes.fm_menu_play_back_icon) {// 返回
            // Tries to launch the package's launch intent. If that throws, it falls back to
            // checking network and login and then showing an FmCoolDialog.
            try {
                Intent intent = fragment.getActivity().getPackageManager()
                        .getLaunchIntentForPackage("com.zaltatro.fm");
                KGCommonApplication.getContext().startActivity(intent);
                AppStatistics.release();
            } catch (Exception e) {
                // If the check fails, this returns before the statistic and before dismiss(), so
                // the menu stays open.
                if (!checkNetworkAndLogin()) {
                    return;
                }
                new FmCoolDialog(fragment.getActivity(), new FmCoolDialog.DialogListener() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                }, 2).show();
            }
            // The statistic is sent after either a successful launch or the fallback dialog.
            ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.FM_MENU_BACK_CLICK));
        } else if (id == FmIdRes.fm_menu_download_icon) {// 下载
            // Same flow as the back entry. Only the FmCoolDialog's last argument differs: 3 here,
            // 2 for back.
            try {
                Intent intent = fragment.getActivity().getPackageManager()
                        .getLaunchIntentForPackage("com.zaltatro.fm");
                KGCommonApplication.getContext().startActivity(intent);
                AppStatistics.release();
            } catch (Exception e) {
                if (!checkNetworkAndLogin()) {
                    return;
                }
                new FmCoolDialog(fragment.getActivity(), new FmCoolDialog.DialogListener() {
                    @Override
                    public void onShow() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                }, 3).show();
            }
            ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.FM_MENU_DOWNLOAD_CLICK));
        } else if (id == FmIdRes.fm_menu_share_icon) {// 分享
            // Without login, this shows the login tip and returns, and the menu stays open.
            if (!EnvironmentManager.isLogin()) {
                ViewUtils.showLoginTip(getContext());
                return;
            }
            ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.FM_MENU_SHARE_CLICK));
            // The share runs 150 ms later, so dismiss() at the end of onClick has already been
            // called when the capture happens.
            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    shareScreenshot();
                }
            }, 150);
        } else if (id == FmIdRes.fm_menu_open_name) {// 开通畅听
            // On an available Unicom network, this branch shows the login tip and returns without
            // the statistic or dismiss().
            if (NetworkUtils.isUnicomNetwork(getContext())
                    && NetworkUtils.isNetworkAvailable(getContext())) {
                ViewUtils.showLoginTip(getContext());
                return;
            }
            ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.FM_MENU_OPEN_FLOW_CLICK));
            int state = UnicomFlowManager.getInstance().getFlowState();
            // Flow states 1 and 6 open the monthly web activity, loaded by class name. Any failure
            // there is only printed. Every other state broadcasts the buy action with the source
            // and path extras.
            if ((state == 1) || (state == 6)) {
                try {
                    Class<?> clazz = Class.forName("com.zaltatro.android.monthlyproxy.MonthlyWebMainActivity");
                    Intent intent = new Intent(getContext(), clazz);
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
               
            } else {
                Intent intent = new Intent("com.zaltatro.android.action_unicom_go_to_buy");
                intent.putExtra("unicom_source_key", 4);
                intent.putExtra("path_access_to_unicom", 5);
                BroadcastHelper.sendBroadcast(intent);
            }

        }
        // Reached by every branch that does not return early, including clicks on ids not matched
        // above.
        dismiss();
    }

    /** The play page's menu for the station on the given page; it covers (hides) the page's control pane while open. */
    public PlayMenuDialog(PlayItemFragment fragment) {
        super(fragment.getActivity(), FmStyleRes.fm_PopMenu);
        this.fragment = fragment;
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The thread started here is quit in dismiss().
        handlerThread = new HandlerThread("play menu");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        setContentView(FmLayoutRes.fm_play_menu);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        backgroundImage = (ImageView) findViewById(FmIdRes.fm_menu_bg);
        for (int id : new int[] { FmIdRes.fm_menu_play_back_icon, FmIdRes.fm_menu_download_icon, FmIdRes.fm_menu_share_icon, FmIdRes.fm_menu_open_name }) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(FmIdRes.fm_menu_open_name).setVisibility(UnicomFlowConfig.isFlowEnabled() ? View.VISIBLE : View.GONE);
        // Reads the static blurred bitmap. A null or recycled bitmap gives a plain colour
        // background.
        setMenuBackground(FmPlayFragment.blurredBitmap);
        // Paired with the show broadcast in dismiss().
        BroadcastHelper.sendBroadcast(new Intent("com.zaltatro.fm.hide.cntroll.pane"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU and both volume keys are consumed. BACK dismisses but returns false, so the key is
        // not consumed. Other keys are left unhandled.
        boolean isConsume = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            isConsume = true;
            dismiss();
            break;
        case KeyEvent.KEYCODE_BACK:
            dismiss();
            break;
        case KeyEvent.KEYCODE_VOLUME_UP:
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
            // Posts code 1 (up) or 2 (down) to the background-thread handler after changing the
            // music volume.
            handler.sendEmptyMessage(1);
            isConsume = true;
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
            handler.sendEmptyMessage(2);
            isConsume = true;
            break;
        }
        return isConsume;
    }

    @Override
    public void dismiss() {
        // The show-pane broadcast goes out after super.dismiss(). Quitting the thread means
        // messages sent to its handler afterwards are not delivered.
        super.dismiss();
        BroadcastHelper.sendBroadcast(new Intent("com.zaltatro.fm.show.cntroll.pane"));
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * 检测网络与登录
     * 
     * @return
     */
    private boolean checkNetworkAndLogin() {
        // Network is checked first. Without network only the toast appears, and the login tip
        // shows only when the network is available.
        boolean result = false;
        if (!NetworkUtils.isNetworkAvailable(KGCommonApplication.getContext())) {
            Toast.makeText(KGCommonApplication.getContext(),
                    FmStringRes.comm_no_network, Toast.LENGTH_SHORT).show();
        } else if (!EnvironmentManager.isLogin()) {
            ViewUtils.showLoginTip(getContext());
        } else {
            result = true;
        }
        return result;
    }

    /**
     * 截图分享
     */
    private void shareScreenshot() {
        // Repeats the network and login checks because it runs 150 ms after the click.
        if (!NetworkUtils.isNetworkAvailable(KGCommonApplication.getContext())) {
            Toast.makeText(KGCommonApplication.getContext(),
                    FmStringRes.comm_no_network, Toast.LENGTH_SHORT).show();
            return;
        } else if (!EnvironmentManager.isLogin()) {
            ViewUtils.showLoginTip(KGCommonApplication.getContext());
            return;
        }

        // Captures the activity's pager view. The share task then gets the fixed screenshot path
        // constant and the from_play_page flag in its map, not a bitmap.
        final View rootView = fragment.getActivity().findViewById(
                FmIdRes.fm_play_pager_id);
        DbPaths.captureView(getContext(), rootView);

        String path = PathConstants.SCREENSHOT_PATH;
        RadioEntry entry = fragment.getEntry();
        
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("from_play_page", true);
        map.put("play_page_screenshot_path", path);
        RadioShareTask shareTask = new RadioShareTask(entry, map);
        shareTask.share(getContext());
    }

    /**
     * 设置背景图片
     * @param bitmap
     */
    public void setMenuBackground(Bitmap bitmap) {
        if(bitmap==null||bitmap.isRecycled()){
            backgroundImage.setBackgroundColor(getContext().getResources().getColor(FmColorRes.fm_play_page_menu_bg));
            return;
        }
        // Example: a menu dimension of 200 px, bitmap width 540 and screen width 1080 give a crop
        // height of 200*540/1080 = 100. With a bitmap height of 960, the crop starts at y = 860
        // and covers the bottom 100 rows.
        int shottimg_width=bitmap.getWidth();
        int shottimg_height=bitmap.getHeight();
        int phone_screen_width=ViewUtils.getScreenSize(getContext())[0];
        // 按截图宽度与屏幕宽度的比例换算菜单在截图中的高度，截取截图底部作为菜单背景
        int menu_height_to_close=(int)((UnicomFlowConfig.isFlowEnabled()?getContext().getResources().getDimensionPixelSize(FmDimenRes.fm_player_menu_height):
            getContext().getResources().getDimensionPixelSize(FmDimenRes.fm_player_menu_height_without_flow))
                *shottimg_width*1.0f/phone_screen_width);
        int menu_distince_to_top=shottimg_height-menu_height_to_close;
        try {
            // If the bitmap is shorter than the computed height, y becomes negative and
            // createBitmap throws. The Throwable is caught, and the image view keeps its current
            // content.
            Bitmap mMenuBackground = Bitmap.createBitmap(bitmap, 0, menu_distince_to_top, shottimg_width, menu_height_to_close, null, false);
            
            if (backgroundImage != null) {
                backgroundImage.setImageBitmap(mMenuBackground);
            }
        }catch(Throwable t) {
            t.printStackTrace();
        }
       
    }

}
