/*
 * Shows the result screen after a transfer. Total size, speed and count come from the fragment
 * arguments, and a speed bracket string is highlighted inside a localized hint. The list holds up
 * to count records with _state 2 whose files still exist and were created no earlier than the
 * saved cur_time_stamp, followed by an Integer entry that opens the history screen. An
 * ApkInstaller lives from view creation to view destruction and receives activity results in
 * between.
 */
package com.lanmevia.shareit.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmevia.shareit.HistoryActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.CompleteAdapter;
import com.lanmevia.shareit.bean.TaskRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AnalyticsLogger;
import unnamed.ApkInstaller;
import unnamed.DensityUtil;
import unnamed.FileUtils;
import unnamed.PrefsUtils;
import unnamed.ShareIntents;
import unnamed.TransferDatabase;

public class CompleteFragment extends BaseFragment implements View.OnClickListener, BaseListAdapter.OnItemClickListener {
    /**
     * Created at the end of onViewCreated, fed every activity result, and released in
     * onDestroyView.
     */
    private ApkInstaller transferHelper;
    private CompleteAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_complete, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.close).setOnClickListener(this);
        TextView transfer_size = view.findViewById(R.id.receive_size);
        TextView speed = view.findViewById(R.id.speed);
        Bundle arguments = getArguments();
        // Arguments must be set; Bundle.getLong returns 0 for a missing trans_size or speed, so
        // the screen then shows zero size and speed.
        long transferSize = arguments.getLong("trans_size");
        long speedValue = arguments.getLong("speed");
        transfer_size.setText(FileUtils.formatSize(transferSize));
        speed.setText(FileUtils.formatSize(speedValue) + "/s");
        TextView speedHint = view.findViewById(R.id.speed_hint);
        // Integer division turns bytes per second into KB per second; for example 1,500,000 B/s
        // gives 1464 KB, which formatPercent maps to 40%.
        String kb = formatPercent(speedValue / 1024);
        String hint = getString(R.string.speed_hint, kb);
        // The span starts at the first place the percentage text occurs in the formatted hint.
        int startIndex = hint.indexOf(kb);
        int endIndex = kb.length() + startIndex;
        SpannableString spannableString = new SpannableString(hint);
        // 23dp is converted to pixels because the span's size argument is in pixels.
        MySizeColorSpan span = new MySizeColorSpan(Color.parseColor("#F8E71C"), DensityUtil.dpToPx(getActivity(), 23));
        spannableString.setSpan(span, startIndex, endIndex, SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
        speedHint.setText(spannableString);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new CompleteAdapter(this);
        adapter.setOnItemClickListener(this);
        ArrayList<Object> objects = new ArrayList<>();
        int count = arguments.getInt("count");
        TransferDatabase database = new TransferDatabase();
        List<TaskRecord> taskRecords = database.queryWhereLimit("_state=?", new String[]{"2"}, count);
        if (taskRecords != null) {
            ArrayList<Object> existTaskRecords = new ArrayList<>();
            // Records created before this saved time belong to earlier transfers; the default 0
            // filters none out by time.
            long timeStamp = PrefsUtils.loadLong("cur_time_stamp", 0);
            for (TaskRecord record : taskRecords) {
                // The record's name field is used as the file path.
                File file = new File(record.name);
                // Only files that still exist and belong to the current transfer
                if (!file.exists() || record.createTime < timeStamp) {
                    continue;
                }
                existTaskRecords.add(record);
            }
            objects.addAll(existTaskRecords);
            if (!existTaskRecords.isEmpty()) {
                // Trailing entry that opens the history screen
                objects.add(new Integer(123));
            }
        }
        // Items are TaskRecord objects followed by at most one Integer; onItemClick recognises the
        // history entry by that Integer type.
        adapter.setItems(objects);
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.share_with_friends).setOnClickListener(this);
        transferHelper = new ApkInstaller(this);
    }

    public ApkInstaller getTransferHelper() {
        return transferHelper;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (transferHelper != null) {
            transferHelper.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        transferHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Only the close and share buttons are registered here, so any other id is the close
        // button and finishes the activity.
        if (v.getId() == R.id.share_with_friends) {
            ShareIntents.shareApp(getActivity());
            AnalyticsLogger.logContentSelect("Click_TransferResult", "ShareWithFriends");
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        Object item = adapter.getItem(position);
        if (item instanceof Integer) {
            startActivity(new Intent(getActivity(), HistoryActivity.class));
            getActivity().finish();
        }
    }

    /**
     * Maps KB/s to a fixed string using brackets mostly 512 KB wide, the first ending at 500: 300
     * gives 20%, 700 gives 30%, 5000 gives 90%, and anything above 10240 gives 100%.
     */
    private String formatPercent(long kb) {
        String speedPercent = "20%";
        if (kb <= 500) {
            speedPercent = "20%";
        } else if (kb <= 2 * 512) {
            speedPercent = "30%";
        } else if (kb <= 3 * 512) {
            speedPercent = "40%";
        } else if (kb <= 4 * 512) {
            speedPercent = "50%";
        } else if (kb <= 5 * 512) {
            speedPercent = "60%";
        } else if (kb <= 6 * 512) {
            speedPercent = "70%";
        } else if (kb <= 7 * 512) {
            speedPercent = "80%";
        } else if (kb <= 8 * 512) {
            speedPercent = "85%";
        } else if (kb <= 10 * 512) {
            speedPercent = "90%";
        } else if (kb <= 12 * 512) {
            speedPercent = "95%";
        } else if (kb <= 16 * 512) {
            speedPercent = "98%";
        } else if (kb <= 20 * 512) {
            speedPercent = "99%";
        } else {
            speedPercent = "100%";
        }
        return speedPercent;
    }


    /**
     * Span that applies an absolute text size, then a fixed color and bold typeface.
     */
    static class MySizeColorSpan extends AbsoluteSizeSpan {
        private int color;

        /**
         * The second argument is passed straight to AbsoluteSizeSpan as a size in pixels.
         */
        public MySizeColorSpan(int color, int displayDpi) {
            super(displayDpi);
            this.color = color;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The superclass sets the text size; this override adds the color and bold typeface.
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }
}
