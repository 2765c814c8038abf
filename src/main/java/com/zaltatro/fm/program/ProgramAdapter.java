/*
 * Shows a program schedule in which rows before the current index are past programs with a back
 * button, the current row is marked live and later rows are plain. The owning fragment supplies
 * the activity used to inflate rows, launch another app and show dialogs. The list and the current
 * index arrive through setEntries and setSelectedPosition, and bindView styles each row by
 * comparing its position with that index. One shared listener sits on every past row's back
 * button. It tries to launch an app by package name; if that throws, it checks network and login,
 * offers a confirmation dialog and records a statistics event.
 */
package com.zaltatro.fm.program;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.ProgramEntry;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.views.FmCoolConfirmDialog;

import java.util.ArrayList;

public class ProgramAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts empty so getCount returns 0 before data arrives; setEntries replaces it by reference
	 * with the caller's list.
	 */
	private ArrayList<ProgramEntry> entries;
	private int selectedPosition;
	/**
	 * A single instance is shared by all back buttons, and its handler never checks which row was
	 * tapped.
	 */
	private OpenAppListener clickListener;
	private ProgramFragment fragment;

	public ProgramAdapter(ProgramFragment fragment) {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		selectedPosition = 0;
		this.fragment = fragment;
		inflater = LayoutInflater.from(fragment.getActivity());
		entries = new ArrayList<ProgramEntry>();
		clickListener = new OpenAppListener();
	}

	public void setEntries(ArrayList<ProgramEntry> programs) {
		if(programs != null){
			entries.clear();
		}
		entries = programs;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	public View bindView(int position, View convertView, ViewGroup parent) {
		ProgramEntry entry = entries.get(position);
		ProgramItemHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ProgramItemHolder();
			convertView = inflater.inflate(FmLayoutRes.fm_program_item, null);
			holder.titleView = (TextView) convertView.findViewById(FmIdRes.fm_program_item_text);
			holder.timeView = (TextView) convertView.findViewById(FmIdRes.fm_program_item_time);
			holder.liveView = (TextView) convertView.findViewById(FmIdRes.fm_program_item_live);
			holder.backView = (TextView) convertView.findViewById(FmIdRes.fm_program_item_back);
			holder.dividerView = convertView.findViewById(FmIdRes.fm_program_item_divider);
			convertView.setTag(holder);
		} else {
			holder = (ProgramItemHolder) convertView.getTag();
		}

		holder.titleView.setText(entry.getProgramName());
		holder.timeView.setText(entry.getProgramTime());
		// The row's position relative to selectedPosition picks one of three looks. E.g. with
		// selectedPosition 3, rows 0 to 2 show the back button, row 3 shows the live label and
		// rows 4 onward show neither.
		if (position < selectedPosition) {
			holder.titleView.setSelected(false);
			holder.timeView.setSelected(false);
			holder.liveView.setVisibility(View.GONE);
			holder.backView.setVisibility(View.VISIBLE);
			holder.backView.setSelected(true);
			holder.backView.setOnClickListener(clickListener);
		} else {
			boolean isCurrent = (position == selectedPosition);
			if (isCurrent) {
				holder.titleView.setSelected(true);
				holder.timeView.setSelected(true);
				holder.liveView.setSelected(true);
				// The current row hides the back button and shows the live label, and its text
				// views are put in the selected state.
				holder.backView.setVisibility(View.GONE);
				holder.liveView.setVisibility(View.VISIBLE);
			} else {
				holder.titleView.setSelected(false);
				holder.timeView.setSelected(false);
				holder.backView.setVisibility(View.GONE);
				holder.liveView.setVisibility(View.GONE);
			}

			// Rows at or after the current index clear any click handler and background on the
			// live label, so a recycled row carries none into this position.
			holder.liveView.setOnClickListener(null);
			holder.liveView.setBackgroundResource(0);
		}

		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Rows take no list clicks; only the back button's own listener reacts to taps.
		return false;
	}

	static class ProgramItemHolder {
		TextView titleView;
		TextView timeView;
		TextView liveView;
		TextView backView;
		View dividerView;

		ProgramItemHolder() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}
	}

	/**
	 * Returns true only when a network is available and the user is logged in. Each failure first
	 * shows its own hint, a toast for no network or the login tip, and then returns false.
	 */
	private boolean ensureNetworkAndLogin() {
		// 网络检测
		if (!NetworkUtils.isNetworkAvailable(KGCommonApplication.getContext())) {
			Toast.makeText(KGCommonApplication.getContext(), FmStringRes.comm_no_network, Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!EnvironmentManager.isLogin()) {
			ViewUtils.showLoginTip(fragment.getActivity());
			return false;
		}

		return true;
	}

	private class OpenAppListener implements View.OnClickListener {
		private OpenAppListener() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void onClick(View v) {
			// Any exception from looking up or starting the launch intent moves on to the fallback
			// below. AppStatistics.release runs only after the launch call returns.
			try {
                Intent intent = fragment.getActivity().getPackageManager().getLaunchIntentForPackage("com.zaltatro.fm");
                KGCommonApplication.getContext().startActivity(intent);
				AppStatistics.release();
			} catch (Exception e) {
				// When a check fails, the return skips the click statistic below. The statistic is
				// sent after a launch, or after the dialog is shown.
				if (!ensureNetworkAndLogin()) {	
					return;
				}
				new FmCoolConfirmDialog(fragment.getActivity(), 1).show();
			}
			ServiceHelper.sendStatistics(new StatEvent(fragment.getActivity(), StatisticsKey.FM_PROGRAM_BACK_CLICK));
		}
	}

}
