/*
 * Edits the user's avatar and display name, loading both from PrefsUtils and saving them under
 * "profile" and "user_name" when save is tapped. Picking an avatar in the grid changes only the
 * preview until save, and the name field's watcher filters each edit as it is typed. After saving,
 * the fragment finishes its activity. Unless the source is "setting", it first starts
 * EntrySelectActivity or MainActivity, depending on the "share_data" argument.
 */
package com.lanmevia.shareit.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanmevia.shareit.EntrySelectActivity;
import com.lanmevia.shareit.MainActivity;
import com.lanmevia.shareit.R;
import com.lanmevia.shareit.adapter.BaseListAdapter;
import com.lanmevia.shareit.adapter.ResourceImageAdapter;
import com.lanmevia.shareit.bean.AvatarList;

import unnamed.GridSpacingDecoration;
import unnamed.PrefsUtils;

/**
 * 个人资料设置页面
 */
public class ProfileFragment extends BaseFragment implements TextWatcher, View.OnClickListener, BaseListAdapter.OnItemClickListener {

    private ImageView avatarView;
    private EditText nameInput;
    private ResourceImageAdapter avatarAdapter;
    /**
     * Position in AvatarList.avatarIds. The saved value and the grid position share this index, so
     * reordering that list would map saved indexes to other avatars.
     */
    private int avatarIndex;
    private int shareMode;
    /**
     * Set through setSource. While it is null, saving falls through to the share-mode routing.
     */
    private String source;
    // 允许字母+下划线+数字
    private String legalEnglishChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_1234567890";

    public void setSource(String source) {
        this.source = source;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is absent, and 0 routes to MainActivity after save.
            shareMode = args.getInt("share_data");
        }
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 头像
        avatarView = (ImageView) view.findViewById(R.id.cover);
        avatarIndex = PrefsUtils.loadInt("profile", 0);
        avatarView.setImageResource(AvatarList.avatarIds.get(avatarIndex));

        // 名字
        nameInput = (EditText) view.findViewById(R.id.name);
        nameInput.addTextChangedListener(this);
        // The default name is the device model with '-', spaces and '/' turned into '_', so "Pixel
        // 7" becomes "Pixel_7". This setText also passes through afterTextChanged, because the
        // watcher is already attached.
        nameInput.setText(sanitizeName(PrefsUtils.loadString("user_name", Build.MODEL)));
        nameInput.setSelection(nameInput.getText().length());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4, RecyclerView.VERTICAL, false));
        recyclerView.addItemDecoration(new GridSpacingDecoration(getActivity(), 4, 20));
        avatarAdapter = new ResourceImageAdapter();
        avatarAdapter.setItems(AvatarList.avatarIds);
        avatarAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(avatarAdapter);
        view.findViewById(R.id.save).setOnClickListener(this);
    }

    private String sanitizeName(String name) {
        // replaceAll takes regexes, but these three patterns each match one literal character. A
        // null name yields an empty string.
        return name != null ? name.replaceAll("-", "_").replaceAll(" ", "_").replaceAll("/", "_") : "";
    }

    @Override
    public void onClick(View v) {
        // Only the save button is wired to this listener, so no view id check is made. An empty
        // name only shows a toast and nothing is saved.
        if (TextUtils.isEmpty(nameInput.getText())) {
            Toast.makeText(getActivity(), "Name is empty", Toast.LENGTH_SHORT).show();
        } else {
            PrefsUtils.saveInt("profile", avatarIndex);
            PrefsUtils.saveString("user_name", nameInput.getText().toString());
            // When opened from settings, saving just closes the screen without starting another
            // activity.
            if (source != null && source.equals("setting")) {
                getActivity().finish();
                return;
            }
            if (shareMode == 1) {
                startActivity(new Intent(getActivity(), EntrySelectActivity.class));
            } else {
                startActivity(new Intent(getActivity(), MainActivity.class));
            }
            getActivity().finish();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        avatarIndex = position;
        // The new avatar is shown at once, but it is saved only in onClick.
        avatarView.setImageResource((Integer) avatarAdapter.getItem(position));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nameInput.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text is left alone, so the field can be cleared.
        if (TextUtils.isEmpty(s)) {
            return;
        }

        String origin = s.toString();
        // If the last character is not an ASCII letter, a digit or '_', it is dropped, so typing
        // "ab-" leaves "ab". Earlier characters, such as ones inserted in the middle, are not
        // rechecked.
        char origChar = origin.charAt(origin.length() - 1);
        boolean canAppend = false;
        char[] chars = legalEnglishChars.toCharArray();
        for (char c : chars) {
            if (c == origChar) {
                canAppend = true;
                break;
            }
        }
        if (!canAppend) {
            origin = origin.substring(0, origin.length() - 1);
        }

        // Names holding a Chinese character are capped at 6 chars and others at 16, so 17 ASCII
        // characters are cut to the first 16.
        int maxLength = containsChinese(origin) ? 6 : 16;

        if (origin.length() >= maxLength) {
            // The watcher is detached around setText, which would otherwise call afterTextChanged
            // again from inside itself. The cursor is then moved to the end of the text.
            nameInput.removeTextChangedListener(this);
            nameInput.setText(origin.subSequence(0, maxLength));
            nameInput.setSelection(nameInput.getText().length());
            nameInput.addTextChangedListener(this);
        } else {
            nameInput.removeTextChangedListener(this);
            nameInput.setText(origin);
            nameInput.setSelection(origin.length());
            nameInput.addTextChangedListener(this);
        }
    }

    public static boolean containsChinese(String name) {
        if (name == null) {
            return false;
        }
        char[] chars = name.toCharArray();
        for (char c : chars) {
            if (isChineseChar(c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isChineseChar(char c) {
        // Tests a single UTF-16 char against a range of the CJK Unified Ideographs block.
        return (c >= 0x4E00 && c <= 0x9FA5);
    }
}
