/*
 * A bottom popup built on FmWidgetDialog that hides the title and fills the center area with a
 * message chosen by mode. The parent constructor inflates the shared layout first, so initViews
 * here can find the title layout and attach the OK and cancel handlers. OK records a mode-specific
 * statistic, launches the app for packageName or views fallbackUrl, then dismisses. Cancel calls
 * dismissToBottom and records the matching cancel statistic.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.res.R;

public class FmCoolDialog extends FmWidgetDialog {

	/**
	 * 3 selects the download text and statistics, 1 and 2 the playback ones; other values show
	 * playback text and record nothing.
	 */
	private int mode;
	private String packageName;
	private String fallbackUrl;
	
	public FmCoolDialog(final Context context,DialogListener listener,final int mode) {
		super(context, listener);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		packageName = "";
		fallbackUrl = "";
		this.mode = mode;
		// Runs after super, so the parent's buttons, divider and center container already exist.
		initViews();
	}

	private void initViews(){
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		titleLayout.setVisibility(View.GONE);
		
		
		// setOkListener also makes the OK button and its divider visible.
		setOkListener(new View.OnClickListener() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}
			
			@Override
			public void onClick(View v) {
				if(mode==1){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_PLAY_BACK_OK_TYPE_1));
				}else if(mode==2){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_PLAY_BACK_OK_TYPE_2));
				}else if(mode==3){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_DOWNLOAD_OK));
				}
				// A missing launch intent falls back to the URL; a failure to open the URL shows a
				// long toast, and any other exception is only logged.
				try{
					Intent appintent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
					if(appintent!=null){
						getContext().startActivity(appintent);
					}else{
						try {  
							Uri uri = Uri.parse(fallbackUrl);  
							getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));  
						} catch (Exception e) {  
							Toast.makeText(getContext(), "无法下载，请先安装浏览器", Toast.LENGTH_LONG).show();
						}  
					}
		        } catch (Exception e) {  
		            e.printStackTrace();  
		        }
				// Uses plain dismiss, unlike the cancel path, which calls dismissToBottom.
				dismiss();
			}
		});
		
		LayoutInflater li = LayoutInflater.from(getContext());
		View vcontent= li.inflate(R.layout.fm_cool_dialog_center_layout, null);
		TextView tv = (TextView)vcontent.findViewById(R.id.fm_cool_dialog_content);
		// Mode 3 gets the download text; every other mode gets the playback text.
		if(mode==3){
			tv.setText(getContext().getResources().getString(R.string.fm_cool_download_content));
		}else{
			tv.setText(getContext().getResources().getString(R.string.fm_cool_play_back_content));
		}
		// Appended to the parent's center_view container.
		addContentView(vcontent);
		
		setOkText("");
		
		// Replaces the parent's default cancel handler, which only called dismissToBottom, so this
		// handler has to dismiss too.
		setCancelListener(new View.OnClickListener() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}
			
			@Override
			public void onClick(View v) {
				// Dismissal comes first; modes other than 1, 2 and 3 dismiss without recording
				// anything.
				dismissToBottom();
				if(mode==1){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_PLAY_BACK_CANCEL_TYPE_1));
				}else if(mode==2){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_PLAY_BACK_CANCEL_TYPE_2));
				}else if(mode==3){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_DOWNLOAD_CANCEL));
				}
			}
		});
	}
	
	
}
