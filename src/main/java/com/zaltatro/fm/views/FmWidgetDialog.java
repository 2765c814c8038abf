/*
 * A popup dialog shell around the fm_widget_dialog layout: a title, a center container for views
 * supplied by callers, an OK button with a divider, a cancel button and an optional close button.
 * The constructor stores the context and listener, removes the window title, sets the layout and
 * wires cancel and close to dismissToBottom. Subclasses then fill the center and attach handlers.
 * Show and dismiss callbacks go to the optional DialogListener.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.widget.PopupDialog;
import com.zaltatro.res.R;

public class FmWidgetDialog extends PopupDialog {
	private TextView titleView;
	private Button okButton;
	private View cancelButton;
	private DialogListener listener;
	private LinearLayout centerView;
	private LinearLayout closeButton;
	private View okDivider;
	/**
	 * Kept to resolve title resource ids in setTitle(int).
	 */
	private Context context;
	/**
	 * Last non-null handler given to setOkListener.
	 */
	private View.OnClickListener okListener;
	
	public FmWidgetDialog(final Context context,final DialogListener listener) {
		super(context);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.context = context;
		this.listener = listener;
		// Window features must be requested before setContentView, hence this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fm_widget_dialog);
		// Views are looked up only after setContentView, since findViewById would find nothing
		// earlier.
		initViews();
	}
	
	
	
	private void initViews(){
		centerView = (LinearLayout) findViewById(R.id.center_view);
		cancelButton = findViewById(R.id.btn_cancel);
		
		titleView = (TextView) findViewById(R.id.title);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}

			@Override
			public void onClick(View v) {
				dismissToBottom();
			}
		});

		okButton = (Button) findViewById(R.id.btn_ok);
		
		okDivider = findViewById(R.id.kg_btn_ok_divider);
		// The layout may lack a close button, hence the null check.
		closeButton = (LinearLayout) findViewById(R.id.common_dialog_title_close);
		if(closeButton!=null){
			closeButton.setOnClickListener(new View.OnClickListener() {
				{
					if (DebugFlags.enabled) {
						System.out.println(Hack.class);
					}
				}

				@Override
				public void onClick(View v) {
					dismissToBottom();
				}
			});
		}
	}
	
	public void showFromBottom() {
		// Hides the divider on every bottom show, even after setOkListener made it visible.
		okDivider.setVisibility(View.GONE);
		super.showFromBottom();
	}
	
	public void show() {
			super.show();
	}
	
	
	@Override
    public void dismissToBottom() {
			super.dismissToBottom();
	}
	
	public void setTitle(int titleId) {
		// Resolves the text through the stored context, then goes through setTitle(CharSequence)
		// and setTitleText.
		setTitle(context.getText(titleId));
	}

	public void setTitleText(final String str){
		// A null or empty string leaves the current title unchanged.
		if(!TextUtils.isEmpty(str)){
			titleView.setText(str);
		}
	}
	
	public void setTitle(final CharSequence str) {
		setTitleText(String.valueOf(str));
	}
	
	public void setOkText(final String str){
		okButton.setText(str);
	}
	
	public void addContentView(final View view){
		// Null views are ignored; the others are appended in call order.
		if(view!=null){
			centerView.addView(view);
		}
	}
	
	protected void onShow() {
		// The listener is optional; without one these callbacks do nothing.
		if(listener!=null){
			listener.onShow();
		}
	}
	
	protected void onDismiss() {
		if(listener!=null){
			listener.onDismiss();
		}
	}
	
	public interface DialogListener{
		public void onShow();
		public void onDismiss();
	}
	
	public void setOkListener(View.OnClickListener listener){
		// The button and divider become visible even for a null listener, which leaves any earlier
		// handler attached.
		okButton.setVisibility(LinearLayout.VISIBLE);
		okDivider.setVisibility(View.VISIBLE);
		if(listener!=null){
			okListener = listener;
			okButton.setOnClickListener(okListener);
		}
	}
	
	public void setCancelListener(View.OnClickListener listener){
		// A null listener or a missing cancel button keeps the default dismissToBottom handler.
		if(listener!=null&&cancelButton!=null){
			cancelButton.setOnClickListener(listener);
		}
	}
	
}
