/*
 * Full-screen dialog that searches radio entries as the user types, and shows past search keywords
 * when the box is empty. Each text change runs a synchronous RadioSearchDao query and switches the
 * one list view between the result adapter and the history adapter. Empty or blank input goes back
 * to history through resetSearch. Picking a result saves the keyword to SongHistory or
 * RadioHistory, chosen by isFmSearch, and sends a statistics event. It then starts playback
 * through RadioListManager and dismisses the dialog after a delay. The keyboard hide is posted at
 * 100 ms and the dismiss at 200 ms, so the keyboard is asked to close before the window goes away.
 */
package com.zaltatro.fm.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.db.dao.RadioSearchDao;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.fm.views.KGListView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchDialog extends com.zaltatro.fm.framework.component.base.BaseDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private String[] historyItems;
    private EditText searchEditText;
    /**
     * Trimmed text of the last non-blank input. show() sets it to null, and onItemClick saves it
     * to history only when it is not empty.
     */
    private String keyword;
    private ImageView clearButton;
    private RadioSearchAdapter resultAdapter;
    private SearchHistoryAdapter historyAdapter;
    private KGListView listView;
    private View cancelButton;
    /**
     * Each search replaces this reference with the list the DAO returns, and the same reference is
     * handed to resultAdapter.setEntries.
     */
    private ArrayList<RadioEntry> resultEntries = new ArrayList<RadioEntry>();
    private View emptyView;
    private Button loadButton;
    private final Context context;
    private final int anchorHeight;
    private final int searchType;
    private final View anchorView;
    private LinearLayout clearHistoryItem;
    private LinearLayout footerLayout;
    /**
     * Selects the history store in resetSearch, onItemClick and the clear-all branch: true uses
     * SongHistory, false uses RadioHistory.
     */
    private final Boolean isFmSearch;
    private View contentView;
    private View titleLayout;
    private View searchBar;
    private View dismissLayout;

    @SuppressLint("InlinedApi")
    public SearchDialog(Context context, int searchType, View anchorView, boolean isFmSearch) {
        super(context, com.zaltatro.resource.fm.FmStyleRes.fm_FullScreenDialog);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        this.context = context;
        this.searchType = searchType;
        this.anchorView = anchorView;
        this.isFmSearch = isFmSearch;

        // Needs FMMainFragment.instance to be set. The height is read at this moment, so a title
        // view that has not been laid out yet gives 0.
        anchorHeight = FMMainFragment.instance.getTitleView().getHeight();
        initViews(this.context);

        // Pins the window to the top-left corner and stretches it to match the parent in both
        // directions, so the dialog covers the display.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the search layout and routes every click and item listener to this dialog. The list
     * starts in history mode, with the clear-history row as its footer.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(com.zaltatro.resource.fm.FmLayoutRes.fm_fragment_search, null);

        titleLayout = contentView.findViewById(com.zaltatro.resource.fm.FmIdRes.fm_search_relativelayout);
        adjustTitleBar();

        searchBar = contentView
                .findViewById(com.zaltatro.resource.fm.FmIdRes.fm_search_relativelayout1);
        dismissLayout = contentView
                .findViewById(com.zaltatro.resource.fm.FmIdRes.fm_search_relativelayout2);
        cancelButton = searchBar
                .findViewById(com.zaltatro.resource.fm.FmIdRes.fm_search_button_cancel);
        searchEditText = (EditText) searchBar
                .findViewById(com.zaltatro.resource.fm.FmIdRes.fm_search_edit_text);
        clearButton = (ImageView) searchBar
                .findViewById(com.zaltatro.resource.fm.FmIdRes.fm_search_image_clear);
        listView = (KGListView) contentView
                .findViewById(com.zaltatro.resource.fm.FmIdRes.fm_search_list_view);
        emptyView = contentView
                .findViewById(com.zaltatro.resource.fm.FmIdRes.fm_serachListEmpty);
        loadButton = (Button) contentView
                .findViewById(com.zaltatro.resource.fm.FmIdRes.fm_btn_load);
        clearHistoryItem = (LinearLayout) inflater
                .inflate(com.zaltatro.resource.fm.FmLayoutRes.fm_search_clear_item, null);
        clearHistoryItem.setOnClickListener(this);

        resultAdapter = new RadioSearchAdapter(context);
        historyAdapter = new SearchHistoryAdapter(context);

        // The clear row sits inside a LinearLayout footer, so it can be set to GONE without
        // removing the footer from the list.
        footerLayout = new LinearLayout(context);
        footerLayout.addView(clearHistoryItem);
        listView.addFooterView(footerLayout);
        listView.setAdapter(historyAdapter);
        // The empty view starts hidden and is made visible only by a non-blank query.
        listView.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);
        listView.setOnItemClickListener(this);
        cancelButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        dismissLayout.setOnClickListener(this);
        searchEditText.setHintTextColor(0xffb5b5b6);
        searchEditText.addTextChangedListener(new TextWatcher() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the cursor at the end of the text after every change.
                searchEditText.setSelection(searchEditText.length());
                // Blank or whitespace-only input, for example three spaces, switches the list back
                // to history.
                if (s == null || s.length() == 0 || TextUtils.isEmpty(s.toString().trim())) {
                    clearButton.setVisibility(View.INVISIBLE);
                    resetSearch();
                } else {
                    keyword = s.toString().trim();
                    clearButton.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                    clearHistoryItem.setVisibility(View.GONE);

                    resultEntries.clear();
                    // Digit-and-dot input of up to 8 characters, such as "97.4", is first tried as
                    // a name-or-frequency search. If that returns nothing, a name search with the
                    // same keyword runs.
                    if (isNumeric(keyword)) {
                        resultEntries = RadioSearchDao.getInstance().searchByNameOrHz(keyword, searchType);
                        if (resultEntries.size() == 0) {
                            resultEntries = RadioSearchDao.getInstance().searchByName(keyword, searchType);
                        }
                    } else {
                        // Removes every case variant of "fm", so "FM 97.4" becomes "97.4" after
                        // trim and takes the frequency path. The fallback name search still uses
                        // the full keyword "FM 97.4".
                        String reStr = keyword.replaceAll("fm|FM|Fm|fM", "").trim();
                        if (reStr.length() > 0 && isNumeric(reStr)) {
                            resultEntries = RadioSearchDao.getInstance().searchByNameOrHz(reStr, searchType);
                            if (resultEntries.size() == 0) {
                                resultEntries = RadioSearchDao.getInstance().searchByName(keyword, searchType);
                            }
                        } else {
                            // Any other text, including digit strings longer than 8 characters
                            // such as "123456789", is searched by name only.
                            resultEntries = RadioSearchDao.getInstance().searchByName(keyword,
                                    searchType);
                        }
                    }
                    // Every non-blank change switches the list to results; resetSearch switches it
                    // back to history.
                    listView.setAdapter(resultAdapter);
                    resultAdapter.setEntries(resultEntries);
                    resultAdapter.setKeyword(keyword);
                    resultAdapter.notifyDataSetChanged();
                    if (resultEntries.size() != 0) {
                        listView.setSelection(0);
                    } else {
                        // With no results, the load button shows the keyword between two string
                        // resources instead of the selection moving.
                        loadButton.setText(SearchDialog.this.context.getString(com.zaltatro.resource.fm.FmStringRes.fm_search_no_result_left)
                                + keyword + SearchDialog.this.context.getString(com.zaltatro.resource.fm.FmStringRes.fm_search_no_result_right));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // strip a trailing line break typed into the single-line search box
                if (s.length() > 0) {
                    // Only the final character is checked, so a line break elsewhere in the text
                    // stays.
                    int pos = s.length() - 1;
                    char c = s.charAt(pos);
                    if (c == '\n') {
                        s.delete(pos, pos + 1);
                    }
                }
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addContentView(contentView, params);
    }

    /**
     * On KitKat and newer the title area is made as tall as the title dimension plus the status
     * bar height, because the content is drawn under the status bar. Older versions keep the
     * inflated layout.
     */
    private void adjustTitleBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lollipop and newer also turn off translucent bars and lay the content out full
            // screen behind the system bars. The status bar is painted with the skin's status bar
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(com.zaltatro.common.skinpro.manager.SkinResourceManager.getInstance().getColor(com.zaltatro.common.skinpro.entity.SkinColorType.STATUS_BAR));
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.height = (int) (getContext().getResources().getDimension(com.zaltatro.resource.fm.FmDimenRes.fm_all_title_height) +
                    ViewUtils.getStatusBarHeight(getContext()));
            titleLayout.setLayoutParams(lp);
        }
    }

    /**
     * True only for strings of at most 8 characters made entirely of digits and dots. The pattern
     * also accepts an empty string, so onTextChanged checks that reStr is not empty before calling
     * this.
     */
    private boolean isNumeric(String str) {
        if (str.length() > 8) {
            return false;
        } else {
            Pattern pattern = Pattern.compile("^[\\d\\.]*");
            Matcher isNum = pattern.matcher(str);
            return isNum.matches();
        }
    }

    /**
     * Once the window is shown, focus goes to the edit box. setText("") then fires the text
     * watcher with empty input, which runs resetSearch and reloads history on every opening. The
     * keyword is then cleared and the keyboard is requested 100 ms later.
     */
    @Override
    public void show() {
        super.show();
        searchEditText.requestFocus();
        searchEditText.setText("");
        keyword = null;
        toggleKeyboard(true);
    }

    /**
     * Puts the list back in history mode: results are cleared, the history adapter is attached and
     * the empty view is hidden. The clear-history footer is shown only when the chosen store
     * returns a non-empty array. onItemClick uses that visibility to tell history taps from result
     * taps.
     */
    private void resetSearch() {
        resultEntries.clear();
        listView.setAdapter(historyAdapter);
        historyAdapter.notifyDataSetChanged();
        emptyView.setVisibility(View.GONE);
        if (listView.getVisibility() != View.VISIBLE) {
            listView.setVisibility(View.VISIBLE);
        }

        if (isFmSearch) {
            historyItems = SongHistory.getHistory();
        } else {
            historyItems = RadioHistory.getHistory();
        }

        if (historyItems.length != 0) {
            clearHistoryItem.setVisibility(View.VISIBLE);
            historyAdapter.setItems(historyItems);
            historyAdapter.notifyDataSetChanged();
            listView.setSelection(0);
        } else {
            clearHistoryItem.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the show or hide request to run 100 ms later, on a new Handler bound to the calling
     * thread's looper.
     */
    private void toggleKeyboard(final boolean show) {
        new Handler().postDelayed(new Runnable() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                if (show)
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                else
                    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            }
        }, 100);
    }

    /**
     * Runs the delayed dismiss tasks. A message whose what is 3 refreshes the result list, and
     * other codes do nothing beyond the base handling.
     */
    private final Handler handler = new Handler() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    if (resultAdapter != null)
                        resultAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    /**
     * A visible clear-history footer means the list shows history. In that case the tapped keyword
     * goes into the edit box, and the text watcher runs a new search. Otherwise the tap plays the
     * chosen result.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (clearHistoryItem.getVisibility() == View.VISIBLE) {
            String searchContent = historyAdapter.getItems()[position];
            if (!TextUtils.isEmpty(searchContent)) {
                searchEditText.setText(searchContent);
            }
        } else {
            toggleKeyboard(false);
            // Entries come from the adapter, so position indexes the same list the user sees.
            ArrayList<RadioEntry> entries = resultAdapter.getEntries();
            // The keyword is saved only when a result is picked, not on each keystroke.
            if (!TextUtils.isEmpty(this.keyword)) {
                if (isFmSearch) {
                    SongHistory.addHistory(this.keyword);
                } else {
                    RadioHistory.addHistory(this.keyword);
                }
            }
            //统计
            if (!AppStatistics.isPlaying() && !AppStatistics.isBuffering()) {
                // Sent when nothing is playing or buffering. The else-if below sends
                // SEARCH_PLAY_CURRENT_RADIO only when the tapped radio id equals the current one,
                // and any other radio again gets SEARCH_PLAY_RADIO.
                ServiceHelper.sendStatistics(new StatEvent(this.context, StatisticsKey.SEARCH_PLAY_RADIO));
            } else if (entries.get(position).getRadioId() == AppStatistics.getCurrentRadioId()) {
                ServiceHelper.sendStatistics(new StatEvent(this.context, StatisticsKey.SEARCH_PLAY_CURRENT_RADIO));
            } else {
                ServiceHelper.sendStatistics(new StatEvent(this.context, StatisticsKey.SEARCH_PLAY_RADIO));
            }
            // Playback gets the whole result list together with the tapped position.
            RadioListManager.getInstance().playRadio(context, entries, position);
            KpiStatistics.getInstance(context).reportKpi(4, 0L, 0L, 1, 0);
            // If the environment is not ready, the not-ready handler runs and the dialog stays
            // open, even though playback was already requested. Otherwise the dialog closes after
            // 200 ms, later than the 100 ms keyboard hide.
            if (!com.zaltatro.common.environment.EnvironmentManager.isReady()) {
                ViewUtils.handleNotReady(context);
                return;
            } else {
                handler.postDelayed(new Runnable() {
                    {
                        if (DebugFlags.enabled) {
                            System.out.println(Hack.class);
                        }
                    }

                    @Override
                    public void run() {
                        SearchDialog.this.dismiss();
                    }
                }, 200);
            }

        }
    }

    /**
     * Tapping the area outside the search bar or the cancel button hides the keyboard and
     * dismisses after 200 ms. Cancel also empties the text first, which runs resetSearch through
     * the watcher.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == com.zaltatro.resource.fm.FmIdRes.fm_search_relativelayout2) {
            toggleKeyboard(false);
            handler.postDelayed(new Runnable() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void run() {
                    SearchDialog.this.dismiss();
                }
            }, 200);
        } else if (id == com.zaltatro.resource.fm.FmIdRes.fm_search_button_cancel) {
            searchEditText.getText().clear();
            toggleKeyboard(false);
            handler.postDelayed(new Runnable() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void run() {
                    SearchDialog.this.dismiss();
                }
            }, 200);
        } else if (id == com.zaltatro.resource.fm.FmIdRes.fm_search_image_clear) {
            // Setting null text fires the watcher with empty input, so the list returns to
            // history.
            searchEditText.setText(null);
            clearButton.setVisibility(View.INVISIBLE);
        } else if (id == com.zaltatro.resource.fm.FmIdRes.fm_clear_all_history) {
            if (isFmSearch) {
                SongHistory.clearHistory();
            } else {
                RadioHistory.clearHistory();
            }
            resultEntries.clear();
            historyAdapter.clear();
            listView.setAdapter(historyAdapter);
            historyAdapter.notifyDataSetChanged();
            emptyView.setVisibility(View.GONE);
            clearHistoryItem.setVisibility(View.GONE);
            Toast.makeText(context.getApplicationContext().getApplicationContext(), com.zaltatro.resource.fm.FmStringRes.fm_has_delete_history_tip, Toast.LENGTH_SHORT).show();
        }
    }

}
