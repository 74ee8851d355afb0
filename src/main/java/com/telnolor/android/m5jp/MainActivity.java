/*
 * Entry activity that fills mMainApp's property table with localised UI text, font settings and an
 * ad publisher id before calling KZActivity.onCreate, so they are in place before set-up and SDK
 * init. HyperView, for one, reads LoadingGame through getString with an English fallback.
 */
package com.telnolor.android.m5jp;

import android.os.Bundle;

import com.android.yxzplatform.KZActivity;

public class MainActivity extends KZActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mMainApp.setProperty("OK",                  "はい");
		mMainApp.setProperty("Cancel",              "いいえ");
		mMainApp.setProperty("Preparing",           "起動中です。しばらくお待ち下さい。");
		mMainApp.setProperty("Extracting",          "アプリをインストールしています。通信量は発生しないので、ご安心下さい。");
		mMainApp.setProperty("ExtractError",        "容量不足でアプリを実行できません。容量を確認して下さい。");
		mMainApp.setProperty("LoadingGame",         "ローディング中です。しばらくお待ち下さい。");
		mMainApp.setProperty("FontName",            "font.ttf");
		mMainApp.setProperty("FontSizeScale",       "0.9");
		mMainApp.setProperty("ADMOB_PUBLISHER_ID",  "YOUR_ADMOB_PUBLISHER_ID");
		// Must stay last: the properties are set before the superclass set-up runs.
		super.onCreate(savedInstanceState);
	}
}
