/*
 * Holds one fetch outcome: the raw response info, the parsed radios in server order, and the same
 * radios indexed by channel key. setSuccess comes from the base class.
 */
package com.zaltatro.fm.data;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.network.ResponseInfo;
import com.zaltatro.fm.common.FmBaseToggle;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 从应用请求返回的响应和转成FM的内容
 */
public class RadioResult extends FmBaseToggle {
	
	public ResponseInfo response;
	
	/**
	 * Starts empty, so getRadios returns a list, not null, until setRadios is given null.
	 */
	private ArrayList<RadioEntry> radios = new ArrayList<RadioEntry>();
	
	private HashMap<Long, RadioEntry> radioMap;
	
	public RadioResult() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}
	
	public ArrayList<RadioEntry> getRadios() {
		return radios;
	}
	
	public ArrayList<RadioEntry> getFirstRadios(int number) {
		ArrayList<RadioEntry> result = new ArrayList<RadioEntry>();
		
		// Caps the count at the list size. With 5 radios, number 3 gives 3 entries and number 10
		// gives 5; zero or a negative number gives an empty list.
		int len = radios.size() > number ? number : radios.size();
		for (int i = 0; i < len; ++i)
			result.add(radios.get(i));
		return result;
	}
	
	public void setRadios(ArrayList<RadioEntry> radios) {
		// Stores the given list itself, so later changes to it show through getRadios.
		this.radios = radios;
	}

	/**
	 * 设置以频道key为键的电台表
	 * @param map
	 */
	public void setRadioMap(HashMap<Long, RadioEntry> map) {
		this.radioMap = map;
	}
}
