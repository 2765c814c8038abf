/*
 * A confirmation dialog with a hidden title whose message text and click statistics depend on an
 * integer mode. The constructor picks the message, blanks both button labels and installs one
 * click listener. Confirming records a mode-specific event, tries to launch the app named by
 * packageName, falls back to viewing fallbackUrl, then dismisses. Cancelling records the matching
 * cancel event and dismisses.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.dialog8.BaseConfirmDialog;
import com.zaltatro.common.dialog8.DialogOption;
import com.zaltatro.common.dialog8.OnDialogClickListener;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.res.R;

public class FmCoolConfirmDialog extends BaseConfirmDialog{

	/**
	 * Chooses the message and the statistics keys: 3 is the download variant, 1 and 2 are playback
	 * variants; any other value shows playback text and records nothing.
	 */
	private final int mode;
	/**
	 * Package whose launch intent the positive button tries first; starts empty.
	 */
	private String packageName;
	/**
	 * URI opened with ACTION_VIEW when the package has no launch intent; starts empty.
	 */
	private String fallbackUrl;
	
	public FmCoolConfirmDialog(final Context context,final int mode) {
		super(context);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		packageName = "";
		fallbackUrl = "";
		this.mode = mode;
		setTitleVisible(false);
		// Only mode 3 gets the download text, so modes 1, 2 or 0 all get the playback text;
		// setMessage needs confirmLabel already assigned by createContentView, or it throws
		// NullPointerException.
		if(mode==3){
			setMessage(getContext().getResources().getString(R.string.fm_cool_download_content));
		}else{
			setMessage(getContext().getResources().getString(R.string.fm_cool_play_back_content));
		}
		
		setPositiveText("");
		setNegativeText("");
		
		setOnDialogClickListener(new OnDialogClickListener() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}
			
			@Override
			public void onPositiveClick() {
				if(mode==1){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_PLAY_BACK_OK_TYPE_1));
				}else if(mode==2){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_PLAY_BACK_OK_TYPE_2));
				}else if(mode==3){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_DOWNLOAD_OK));
				}
				// The outer catch logs any failure from the package manager or the launch, so the
				// dismiss below still runs.
				try{
					Intent appintent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
					// getLaunchIntentForPackage returns null when the package has no launchable
					// activity, which sends control to the URL fallback.
					if(appintent!=null){
						getContext().startActivity(appintent);
					}else{
						// A failure to start the view intent, such as no activity that can handle
						// the URI, is reported with a long toast instead of propagating.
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
				// Runs whether the launch succeeded, fell back or failed.
				dismiss();
			}
			
			@Override
			public void onOptionClick(DialogOption option) {
			}
			
			@Override
			public void onNegativeClick() {
				if(mode==1){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_PLAY_BACK_CANCEL_TYPE_1));
				}else if(mode==2){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_PLAY_BACK_CANCEL_TYPE_2));
				}else if(mode==3){
					com.zaltatro.common.service.util.ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.COOL_DOWNLOAD_CANCEL));
				}
				dismiss();
			}
		});
	}


	/**
	 * Assigned in createContentView; every setMessage call reads it.
	 */
	private TextView confirmLabel;

	@Override
	protected View createContentView() {
		// Inflated without a parent view, and confirm_label is looked up in this fresh tree.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.confirm_dialog_content_layout, null);

		confirmLabel = (TextView) root.findViewById(R.id.confirm_label);
		
		return root;
	}
	
	/**
	 * Replaces the label text; calling it before createContentView has run fails because
	 * confirmLabel is still null.
	 */
	public void setMessage(String message){
		confirmLabel.setText(message);
	}
	
}
