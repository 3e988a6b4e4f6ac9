/*
 * Shows a one-choice list of cities with the current pick checked, and hands the tapped city to a
 * callback.
 */
package com.norvevex.app;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/** 城市单选弹窗：当前选中的那个打勾，点一下就回调并关闭 */
public class CityPicker {

    public interface OnPick {
        void onPick(String city);
    }

    public static void showList(Activity activity, String title, List<String> cities, String selected, OnPick listener) {
        String[] items = cities.toArray(new String[0]);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, cities.indexOf(selected), (dialog, which) -> {
                    dialog.dismiss();
                    listener.onPick(items[which]);
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
