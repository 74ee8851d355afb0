/*
 * Shows dialogs, a bottom text-entry bar, image pickers and a web dialog for callers on another
 * thread, and hands the results back. Blocking calls such as alert, prompt, getText, getPassword
 * and login store their inputs in shared fields, post the dialog id to mDialogHandler, and wait on
 * mLocker. The handler calls the Activity's showDialog, and onCreateDialog and onPrepareDialog
 * build and fill the views from those fields. A button, a dismiss, onPause or onResume then sets
 * mReturnCode and wakes the caller with notifyAll. Picker and camera requests do not block:
 * onActivityResult downscales the image to a temporary JPEG and reports its path through
 * onOpenOrTakeDone.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class JNIDialog {
    /**
     * DIALOG_NONE marks that no blocking request is current; the woken caller and onPause/onResume
     * put mDialogID back to it.
     */
    private final int DIALOG_NONE = 0;
    /**
     * Ids 1 to 7 are the dialog ids a caller may wait on; DIALOG_FIRST and DIALOG_LAST bound that
     * range for onPause and onResume, and DIALOG_ALERT shares the value 1 with DIALOG_FIRST.
     */
    private final int DIALOG_FIRST = 1;
    private final int DIALOG_ALERT = 1;
    private final int DIALOG_PROMPT = 2;
    private final int DIALOG_TEXT = 3;
    private final int DIALOG_PASSWORD= 4;
    private final int DIALOG_OPENFILE= 5;
    private final int DIALOG_CAMERA = 6;
    private final int DIALOG_LOGIN = 7;
    private final int DIALOG_LAST = 7;
    /**
     * Posted by openWebDialog and shown as its own WebDialog rather than through showDialog, so no
     * caller waits on it.
     */
    private final int DIALOG_WEBDIALOG = 100;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private final int ACTION_OPENFILE	= 1;
    private final int ACTION_TAKEPHOTO	= 2;

    private JNIApp mMainApp = null;

    /**
     * Set from msg.what by mDialogHandler before the dialog shows; the dismiss listeners compare
     * it with their own id, and the woken caller resets it.
     */
    private int		 mDialogID = DIALOG_NONE;
    /**
     * Every blocking call waits on this monitor, and every wake-up (button, dismiss, onPause,
     * onResume) is a notifyAll on it.
     */
    public  Object	 mLocker = new Object();
    /**
     * True while a blocking call or a progress dialog is up; onPause and onResume act only while
     * it is set.
     */
    public  Boolean  mShowDialog = false;

    /**
     * 1 after OK, 0 after Cancel or any other close; reset to 0 by mDialogHandler and by
     * onCreateDialog.
     */
    private int		mReturnCode = 0;
    private String	mTitle = null;
    /**
     * Text going in and out: the message for alert and prompt, the start and edited text for
     * getText, the typed password for getPassword, and the progress message.
     */
    private String	mText = null;
    /**
     * -1 selects a spinner progress dialog; any other value becomes the bar's maximum.
     */
    private int		mMaxValue = 0;
    /**
     * Hints shown in the empty login fields.
     */
    private String	mUIDText = "";
    private String	mPWDText = "";
    /**
     * Carry the caller's user id and password into the login dialog and, after OK, the typed
     * values back out.
     */
    private String	mUID = "";
    private String	mPWD = "";

    /**
     * File the camera is told to write; created per request in mTempDir and deleted once its
     * scaled copy is written.
     */
    private File	mTakenPhoto = null;

    /**
     * The dialog bodies are built once in the constructor and reused by every showing of the
     * matching dialog; only their text changes.
     */
    private LinearLayout	mAlertLayout = null;
    private TextView		mAlertText = null;

    private LinearLayout	mPromptLayout = null;
    private TextView		mPromptText = null;

    private LinearLayout	mTextLayout = null;
    private TextView		mTextTitle = null;
    private EditText		mTextEdit = null;

    private LinearLayout	mPasswordLayout = null;
    private TextView		mPasswordTitle = null;
    private EditText		mPasswordEdit = null;

    private LinearLayout	mLoginLayout = null;
    private TextView		mLoginTitle = null;
    private EditText		mLoginUIDEdit = null;
    private EditText		mLoginPWDEdit = null;

    /**
     * At most one progress dialog exists, since showProgressDialog closes any earlier one first.
     */
    private ProgressDialog	mProgress = null;

    private LinearLayout	mLineInputLayout = null;
    private EditText		mLineInputEditText = null;
    private Button			mLineInputButton1 = null;
    private Button			mLineInputButton2 = null;
    /**
     * Staged by startLineInput and read by mLineInputHandler when its message is handled.
     */
    private String			mLineInputText = "";
    private String			mLineInputButton1Text = "";
    private String			mLineInputButton2Text = "";

    /**
     * Handler() binds to the Looper of the thread that creates this object, so dialogs are shown
     * on that thread. The blocking calls must run on some other thread, because waiting on the
     * handler's own thread would stop the message that shows the dialog from ever being handled.
     */
    public Handler mDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // mDialogID must be set before showDialog, since the dismiss listeners wake a caller
            // only while their id matches it.
            mDialogID = msg.what;
            mReturnCode = 0;
            switch (msg.what) {
                case DIALOG_ALERT:
                case DIALOG_PROMPT:
                case DIALOG_TEXT:
                case DIALOG_PASSWORD:
                case DIALOG_LOGIN: {
                    // showDialog makes the Activity create the dialog for this id on its first
                    // show and prepare it on every show; onCreateDialog and onPrepareDialog below
                    // have the shapes of those callbacks.
                    mMainApp.mMainActivity.showDialog(mDialogID);
                    break;
                }
                case DIALOG_OPENFILE: {//open file from file system;
                    // The chosen content comes back through onActivityResult with ACTION_OPENFILE,
                    // and nothing waits on it.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    mMainApp.mMainActivity.startActivityForResult(intent, ACTION_OPENFILE);
                    break;
                }
                case DIALOG_CAMERA: { //take a photo
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes to this file through EXTRA_OUTPUT, and onActivityResult
                    // reads it back through mTakenPhoto.
                    mTakenPhoto = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", System.currentTimeMillis()));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakenPhoto));
                    mMainApp.mMainActivity.startActivityForResult(intent, ACTION_TAKEPHOTO);
                    break;
                }
                case DIALOG_WEBDIALOG:{
                    // The property lookup may return null, and then the fixed text is used.
                    String message = mMainApp.getProperty("Loading");
                    if(message == null){
                        message = "Loading...";
                    }
                    // msg.obj holds the URL string put there by openWebDialog.
                    WebDialog webDialog = new WebDialog(mMainApp.mMainActivity, msg.obj.toString(), message);
                    webDialog.show();
                    break;
                }
            }
        }
    };

    public Handler mLineInputHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            // imm may be null, so each use below is guarded.
            InputMethodManager imm = (InputMethodManager)mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            switch(msg.what){
                // Styles 1 and 2 are handled the same way: show the bar, fill it and raise the
                // keyboard. Any value other than 0, 1 or 2 does nothing.
                case 1:
                case 2:{
                    mLineInputLayout.setVisibility(View.VISIBLE);
                    // Brought to the front so the bar draws above the other children of
                    // mGameFrame.
                    mMainApp.mGameFrame.bringChildToFront(mLineInputLayout);
                    mLineInputEditText.setText(mLineInputText);
                    // Width in ems is the label length with a floor of 4: "OK" gives 4, "Confirm"
                    // gives 7.
                    mLineInputButton1.setEms(Math.max(4, mLineInputButton1Text.length()));
                    mLineInputButton1.setText(mLineInputButton1Text);
                    mLineInputButton2.setEms(Math.max(4, mLineInputButton2Text.length()));
                    mLineInputButton2.setText(mLineInputButton2Text);
                    if (imm != null) {
                        imm.showSoftInput(mLineInputEditText, InputMethodManager.SHOW_FORCED);
                    }
                    mLineInputLayout.refreshDrawableState();
                    break;
                }
                // Style 0, sent by stopLineInput, hides the bar and the keyboard.
                case 0:{
                    if(mLineInputLayout.getVisibility() != View.INVISIBLE){
                        mLineInputLayout.setVisibility(View.INVISIBLE);
                    }
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    break;
                }

            }
        }
    };

    /**
     * Builds every dialog body and the line-input bar up front on mMainActivity, and adds the bar,
     * hidden, to mGameFrame, so the app's activity and frame must already exist. The two handlers
     * are created during construction, before this body runs.
     */
    public JNIDialog(JNIApp app ) {
        mMainApp = app;

        {//Alert
            mAlertLayout = new LinearLayout(mMainApp.mMainActivity);
            mAlertLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mAlertLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mAlertLayout.setPadding(20, 20, 20, 20);
            mAlertText = new TextView(mMainApp.mMainActivity);
            mAlertText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mAlertLayout.addView(mAlertText);
        }

        {//Prompt
            mPromptLayout = new LinearLayout(mMainApp.mMainActivity);
            mPromptLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mPromptLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mPromptLayout.setPadding(20, 20, 20, 20);
            mPromptText = new TextView(mMainApp.mMainActivity);
            mPromptText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mPromptLayout.addView(mPromptText);
        }

        {//Text
            mTextLayout = new LinearLayout(mMainApp.mMainActivity);
            mTextLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mTextLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mTextLayout.setOrientation(LinearLayout.VERTICAL);
            mTextLayout.setPadding(20, 20, 20, 20);
            mTextTitle = new TextView(mMainApp.mMainActivity);
            mTextTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mTextLayout.addView(mTextTitle);
            mTextEdit = new EditText(mMainApp.mMainActivity);
            mTextEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Keeps the entry on one horizontally scrolling line instead of wrapping.
            mTextEdit.setHorizontallyScrolling(true);
            mTextLayout.addView(mTextEdit);
        }

        {//Password
            mPasswordLayout = new LinearLayout(mMainApp.mMainActivity);
            mPasswordLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mPasswordLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mPasswordLayout.setOrientation(LinearLayout.VERTICAL);
            mPasswordLayout.setPadding(20, 20, 20, 20);
            mPasswordTitle = new TextView(mMainApp.mMainActivity);
            mPasswordTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mPasswordLayout.addView(mPasswordTitle);
            mPasswordEdit = new EditText(mMainApp.mMainActivity);
            mPasswordEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Masks the typed characters; the login password field below does the same.
            mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mPasswordLayout.addView(mPasswordEdit);
        }

        {//Login
            mLoginLayout = new LinearLayout(mMainApp.mMainActivity);
            mLoginLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mLoginLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mLoginLayout.setOrientation(LinearLayout.VERTICAL);
            mLoginLayout.setPadding(20, 20, 20, 20);
            mLoginTitle = new TextView(mMainApp.mMainActivity);
            mLoginTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mLoginTitle.setGravity(Gravity.CENTER_HORIZONTAL);
            mLoginLayout.addView(mLoginTitle);
            mLoginUIDEdit = new EditText(mMainApp.mMainActivity);
            mLoginUIDEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mLoginLayout.addView(mLoginUIDEdit);
            mLoginPWDEdit = new EditText(mMainApp.mMainActivity);
            mLoginPWDEdit.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mLoginPWDEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            mLoginLayout.addView(mLoginPWDEdit);
        }

        {//Line input
            mLineInputLayout = new LinearLayout(mMainApp.mMainActivity);
            // FrameLayout params with BOTTOM gravity pin the bar to the bottom edge of the frame
            // it is added to.
            mLineInputLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            mLineInputEditText = new EditText(mMainApp.mMainActivity);
            // With a final weight of 1 (the 16f given here is replaced on the next line), the edit
            // box takes the width the two buttons leave.
            LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16f);
            editLayoutParams.weight = 1;
            mLineInputEditText.setLayoutParams(editLayoutParams);
            mLineInputLayout.addView(mLineInputEditText);

            mLineInputButton1 = new Button(mMainApp.mMainActivity);
            mLineInputButton1.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            mLineInputButton1.setEms(4);
            mLineInputLayout.addView(mLineInputButton1);
            // Button 1 reports code 1 and button 2 reports code 0, each with the typed text.
            mLineInputButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bar is hidden and the keyboard dropped on the UI thread before the text
                    // is passed on.
                    mLineInputLayout.setVisibility(View.INVISIBLE);
                    InputMethodManager imm = (InputMethodManager) mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
                    }
                    // If mGLView is null the input is dropped. Otherwise onLineInput runs from
                    // mGLView's event queue, and the text is read when the Runnable runs, not at
                    // the click.
                    if(mMainApp.mGLView != null){
                        mMainApp.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                mMainApp.onLineInput(1, mLineInputEditText.getText().toString());
                            }
                        });
                    }
                }
            });


            mLineInputButton2 = new Button(mMainApp.mMainActivity);
            mLineInputButton2.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
            mLineInputButton2.setEms(4);
            mLineInputLayout.addView(mLineInputButton2);
            mLineInputButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLineInputLayout.setVisibility(View.INVISIBLE);
                    InputMethodManager imm = (InputMethodManager) mMainApp.mMainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(), 0);
                    }
                    if(mMainApp.mGLView != null){
                        mMainApp.mGLView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                mMainApp.onLineInput(0, mLineInputEditText.getText().toString());
                            }
                        });
                    }
                }
            });

            // Starts hidden until startLineInput shows it.
            mLineInputLayout.setVisibility(View.INVISIBLE);
            mMainApp.mGameFrame.addView(mLineInputLayout);
        }
    }

    /**
     * Blocks until the alert closes. Its OK button does nothing itself; the dismiss that follows
     * the click wakes the caller.
     */
    public void alert(String text) {
        mShowDialog = true;
        mText = text;
        // Blank title; the message goes into mAlertText in onPrepareDialog.
        mTitle = "";
        mDialogHandler.sendEmptyMessage(DIALOG_ALERT);
        // The caller resumes on the first notifyAll on mLocker, whatever its source; an interrupt
        // also ends the wait.
        synchronized (mLocker) {
            try {
                mLocker.wait();
            } catch (InterruptedException e) {
            }
        }
        // Cleared after waking, so later dismiss events for this id no longer wake anyone.
        mDialogID = DIALOG_NONE;
        mShowDialog = false;
    }

    /**
     * Returns 1 after OK, and 0 after Cancel or any other close.
     */
    public int prompt(String text) {
        mShowDialog = true;
        mText = text;
        mTitle = "";
        mDialogHandler.sendEmptyMessage(DIALOG_PROMPT);
        synchronized (mLocker) {
            try {
                mLocker.wait();
            } catch (InterruptedException e) {
            }
        }
        mDialogID = DIALOG_NONE;
        mShowDialog = false;
        return mReturnCode;
    }

    /**
     * After OK this returns the edited text; after Cancel or any other close it returns text as
     * passed in.
     */
    public String getText(String title, int nMaxLength, int nInputType, String text) {
        mShowDialog = true;
        mTitle = title;
        mText = text;
        mDialogHandler.sendEmptyMessage(DIALOG_TEXT);
        synchronized (mLocker) {
            try {
                mLocker.wait();
            } catch (InterruptedException e) {
            }
        }
        mDialogID = DIALOG_NONE;
        mShowDialog = false;
        if (mReturnCode == 1) {
            return mText;
        }
        return text;
    }

    /**
     * Returns the typed password after OK, or null after Cancel or any other close.
     */
    public String getPassword(String title, int nMaxLength) {
        mShowDialog = true;
        mTitle = title;
        // Empty, so onPrepareDialog clears the password field before every showing.
        mText = "";
        mDialogHandler.sendEmptyMessage(DIALOG_PASSWORD);
        synchronized (mLocker) {
            try {
                mLocker.wait();
            } catch (InterruptedException e) {
            }
        }
        mDialogID = DIALOG_NONE;
        mShowDialog = false;
        if (mReturnCode == 1) {
            return mText;
        }
        return null;
    }

    /**
     * Does not block. Replaces any progress dialog with a new one: maxValue -1 gives a spinner,
     * while 100 gives a bar from 0 to 100 that setProgressValue moves. Any exception is printed
     * and swallowed.
     */
    public void showProgressDialog(String title, int maxValue, String numberFormat) {
        dimissProgressDialog();

        mShowDialog = true;
        mText = title;
        mMaxValue = maxValue;

        try {
            mProgress = new ProgressDialog(mMainApp.mMainActivity);

            if ( -1 == mMaxValue ) {
                mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            } else {
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgress.setMax(mMaxValue);
            }
            if ( null != numberFormat ) {
                mProgress.setProgressNumberFormat(numberFormat);
            }
            mProgress.setMessage(mText);
            // The user cannot cancel it, so dimissProgressDialog has to close it.
            mProgress.setCancelable(false);
            mProgress.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored when no progress dialog is open.
     */
    public void setProgressValue(int value) {
        if (null != mProgress) {
            mProgress.setProgress(value);
        }
    }

    /**
     * Closes the progress dialog if there is one; a failure while cancelling is ignored.
     */
    public void dimissProgressDialog() {
        try {
            if (null != mProgress) {
                mProgress.cancel();
            }
        } catch (Exception e) {
        }
        // mShowDialog is shared with the blocking dialogs, so this clears it for them as well.
        mShowDialog = false;
        mProgress = null;
    }

    /**
     * Does not block; the photo arrives later through onActivityResult and onOpenOrTakeDone.
     */
    public void takePhoto() {
        mDialogHandler.sendEmptyMessage(DIALOG_CAMERA);
    }

    /**
     * Does not block; the picked image arrives later through onActivityResult and
     * onOpenOrTakeDone.
     */
    public void openFile() {
        mDialogHandler.sendEmptyMessage(DIALOG_OPENFILE);
    }

    /**
     * uidpwd must hold at least two non-null entries: [0] the user id and [1] the password, read
     * with toString and shown as start values, with uidText and pwdText as hints. Returns 1 after
     * OK and 0 otherwise.
     */
    public int login( String title, String uidText, String pwdText, Object[] uidpwd ) {
        mShowDialog = true;
        mTitle = title;
        mUIDText = uidText;
        mPWDText = pwdText;
        mUID = uidpwd[0].toString();
        mPWD = uidpwd[1].toString();
        mDialogHandler.sendEmptyMessage(DIALOG_LOGIN);
        synchronized (mLocker) {
            try {
                mLocker.wait();
            } catch (InterruptedException e) {
            }
        }
        mDialogID = DIALOG_NONE;
        mShowDialog = false;
        // Both slots become Strings: the typed values after OK, otherwise the start values, since
        // only OK changes mUID and mPWD.
        uidpwd[0] = mUID;
        uidpwd[1] = mPWD;
        return mReturnCode;
    }

    /**
     * Does not block; the URL travels to the handler in msg.obj.
     */
    public void openWebDialog(String loadUrl){
        Message msg = new Message();
        msg.what = DIALOG_WEBDIALOG;
        msg.obj = loadUrl;
        mDialogHandler.sendMessage(msg);
    }

    /**
     * The labels and default text are stored before the message is sent, and the handler reads
     * them when it runs; nStyle 1 or 2 shows the bar and 0 hides it.
     */
    public void startLineInput(int nStyle,  String szDefault, String szText1, String szText2)
    {
        mLineInputText = szDefault;
        mLineInputButton1Text = szText1;
        mLineInputButton2Text = szText2;
        mLineInputHandler.sendEmptyMessage(nStyle);
    }

    public void stopLineInput()
    {
        mLineInputHandler.sendEmptyMessage(0);
    }

    /**
     * Builds the dialog for one id around the shared body views from the constructor. Each variant
     * wakes the waiting caller from its buttons, and from a dismiss while it is still the current
     * id. Unknown ids give null.
     */
    public Dialog onCreateDialog( int id) {
        mReturnCode = 0;

        // Button labels come from the app property first, then the platform's string, then a
        // literal.
        String strOK = mMainApp.getProperty("OK");
        if ( null == strOK ) {
            strOK = mMainApp.mMainActivity.getString(android.R.string.ok);
        }
        if ( null == strOK ) {
            strOK = "OK";
        }
        String strCancel = mMainApp.getProperty("Cancel");
        if ( null == strCancel ) {
            strCancel = mMainApp.mMainActivity.getString(android.R.string.cancel);
        }
        if ( null == strCancel) {
            strCancel = "Cancel";
        }

        switch (id) {
            case DIALOG_ALERT: {
                // The OK listener is empty: the click dismisses the dialog, and the dismiss
                // listener below wakes the caller.
                AlertDialog dialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle(mTitle)
                        .setView(mAlertLayout).setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                // For an alert this dismiss is the only wake-up, whether it follows OK or any
                // other close.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (mLocker) {
                            if (mDialogID == id && !((Dialog) dialog).isShowing()) {
                                mLocker.notifyAll();
                            }
                        }
                    }
                });
                return dialog;
            } case DIALOG_PROMPT: {
                AlertDialog dialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle(mTitle)
                        .setView(mPromptLayout).setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Set before notifyAll so the woken caller reads 1.
                                mReturnCode = 1;
                                synchronized (mLocker) {
                                    mLocker.notifyAll();
                                }
                            }
                        })
                        .setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mReturnCode = 0;
                                synchronized (mLocker) {
                                    mLocker.notifyAll();
                                }
                            }
                        })
                        .create();
                // Covers closing without a button. mReturnCode stays 0 as handleMessage set it,
                // the same as Cancel. A dismiss that comes after a button already woke the caller
                // wakes no one, even when the next request already waits on this or another id.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (mLocker) {
                            if (mDialogID == id && !((Dialog) dialog).isShowing()) {
                                mLocker.notifyAll();
                            }
                        }
                    }
                });
                return dialog;
            } case DIALOG_TEXT: {
                // The title goes into mTextTitle inside the body, so the dialog's own title is
                // blank.
                mTextEdit.setText(mText);
                mTextTitle.setText(mTitle);
                AlertDialog dialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle("")
                        .setView(mTextLayout).setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mReturnCode = 1;
                                // The edit is read before waking, since getText returns mText
                                // right after the wait.
                                mText = mTextEdit.getText().toString();
                                synchronized (mLocker) {
                                    mLocker.notifyAll();
                                }
                            }
                        })
                        .setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mReturnCode = 0;
                                synchronized (mLocker) {
                                    mLocker.notifyAll();
                                }
                            }
                        })
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (mLocker) {
                            if (mDialogID == id && !((Dialog) dialog).isShowing()) {
                                mLocker.notifyAll();
                            }
                        }
                    }
                });
                return dialog;
            } case DIALOG_PASSWORD: {
                mPasswordTitle.setText(mTitle);
                AlertDialog dialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle("")
                        .setView(mPasswordLayout).setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mReturnCode = 1;
                                // Read before waking, since getPassword returns mText right after
                                // the wait.
                                mText = mPasswordEdit.getText().toString();
                                synchronized (mLocker) {
                                    mLocker.notifyAll();
                                }
                            }
                        })
                        .setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mReturnCode = 0;
                                synchronized (mLocker) {
                                    mLocker.notifyAll();
                                }
                            }
                        })
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (mLocker) {
                            if (mDialogID == id && !((Dialog) dialog).isShowing()) {
                                mLocker.notifyAll();
                            }
                        }
                    }
                });
                return dialog;
            } case DIALOG_LOGIN: {
                mLoginTitle.setText(mTitle);
                mLoginUIDEdit.setText(mUID);
                mLoginUIDEdit.setHint(mUIDText);
                mLoginPWDEdit.setText(mPWD);
                mLoginPWDEdit.setHint(mPWDText);
                AlertDialog dialog = new AlertDialog.Builder(mMainApp.mMainActivity).setTitle("")
                        .setView(mLoginLayout).setPositiveButton(strOK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mReturnCode = 1;
                                // Both fields are read before waking, since login copies mUID and
                                // mPWD into the caller's array right after the wait.
                                mUID = mLoginUIDEdit.getText().toString();
                                mPWD = mLoginPWDEdit.getText().toString();
                                synchronized (mLocker) {
                                    mLocker.notifyAll();
                                }
                            }
                        })
                        .setNegativeButton(strCancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mReturnCode = 0;
                                synchronized (mLocker) {
                                    mLocker.notifyAll();
                                }
                            }
                        })
                        .create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (mLocker) {
                            if (mDialogID == id && !((Dialog) dialog).isShowing()) {
                                mLocker.notifyAll();
                            }
                        }
                    }
                });
                return dialog;
            } default: {
                return null;
            }
        }
    }

    /**
     * Refills the reused dialog from the fields the blocking call has just set, so each showing
     * displays the current request rather than the last one.
     */
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_ALERT: {
                dialog.setTitle(mTitle);
                mAlertText.setText(mText);
                break;
            } case DIALOG_PROMPT: {
                dialog.setTitle(mTitle);
                mPromptText.setText(mText);
                break;
            } case DIALOG_TEXT: {
                mTextEdit.setText(mText);
                mTextTitle.setText(mTitle);
                break;
            } case DIALOG_PASSWORD: {
                mPasswordTitle.setText(mTitle);
                // getPassword sets mText to "", so the field starts empty each time.
                mPasswordEdit.setText(mText);
                break;
            } case DIALOG_LOGIN: {
                mLoginTitle.setText(mTitle);
                mLoginUIDEdit.setText(mUID);
                mLoginUIDEdit.setHint(mUIDText);
                mLoginPWDEdit.setText(mPWD);
                mLoginPWDEdit.setHint(mPWDText);
                break;
            } default: {
                break;
            }
        }
    }

    /**
     * Picker and camera results go through the same steps: read the bounds, pick a sample size,
     * decode, write a JPEG into mTempDir and report its path through onOpenOrTakeDone. Any
     * exception, a null data Intent included, is swallowed and nothing is reported; other request
     * codes and non-OK results are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            switch (requestCode) {
                case ACTION_OPENFILE:{//open file from file system;
                    if ( resultCode == Activity.RESULT_OK ) {
                        Uri uri = data.getData();
                        ContentResolver contentResolver = mMainApp.mMainActivity.getContentResolver();

	                    /* Save the image to disk in the temporary folder */
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inSampleSize = 1;
                        // The first pass reads only the width and height.
                        o.inJustDecodeBounds = true;
                        InputStream in = contentResolver.openInputStream(uri);
                        BitmapFactory.decodeStream(in, null, o);
                        in.close();
                        // If the bounds could not be read, inSampleSize stays 1 and the image
                        // decodes at full size; otherwise JNIGraphUtils.computeSampleSize picks it
                        // from a side of 800 and a limit of 800 * 600 = 480000 pixels.
                        if ( ! o.mCancel && o.outWidth != -1 && o.outHeight != -1 ) {
                            final int maxNumOfPixels = 800 * 600;
                            final int minSideLength = 800;
                            o.inSampleSize = JNIGraphUtils.computeSampleSize(o, minSideLength, maxNumOfPixels);
                        }
                        o.inJustDecodeBounds = false;
                        o.inDither = false;
                        in = contentResolver.openInputStream(uri);
                        Bitmap selectedImage = BitmapFactory.decodeStream(in, null, o);
                        in.close();

                        // The name is the hash of the URI string, so the same URI always maps to
                        // the same file; a negative hash gives a name like -123.jpg. Any older
                        // file of that name is deleted first.
                        File filescale = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", uri.toString().hashCode()));
                        if ( filescale.exists() ) {
                            filescale.delete();
                        }
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filescale));
                        // Written as JPEG at quality 50.
                        selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                        bos.flush();
                        bos.close();

                        mMainApp.onOpenOrTakeDone( filescale.getAbsolutePath() );
                    }
                    break;
                }
                case ACTION_TAKEPHOTO: {
                    if ( resultCode == Activity.RESULT_OK ) {
                        // Needs the file the camera was told to write; if it is missing or
                        // unreadable, nothing is reported.
                        if (null != mTakenPhoto && mTakenPhoto.canRead()) {

                            /* Save the image to disk in the temporary folder */
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inSampleSize = 1;
                            o.inJustDecodeBounds = true;
                            InputStream in = new FileInputStream(mTakenPhoto);
                            BitmapFactory.decodeStream(in, null, o);
                            in.close();
                            if ( ! o.mCancel && o.outWidth != -1 && o.outHeight != -1 ) {
                                final int maxNumOfPixels = 800 * 600;
                                final int minSideLength = 800;
                                o.inSampleSize = JNIGraphUtils.computeSampleSize(o, minSideLength, maxNumOfPixels);
                            }
                            o.inJustDecodeBounds = false;
                            o.inDither = false;
                            in = new FileInputStream(mTakenPhoto);
                            Bitmap selectedImage = BitmapFactory.decodeStream(in, null, o);
                            in.close();

                            // Named from the hash of the photo's own file name, so the copy is a
                            // separate file and the original can be deleted afterwards.
                            File filescale = new File(mMainApp.mFileLoader.mTempDir, String.format("%d.jpg", mTakenPhoto.getName().hashCode()));
                            if ( filescale.exists() ) {
                                filescale.delete();
                            }
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filescale));
                            selectedImage.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                            bos.flush();
                            bos.close();

                            mMainApp.onOpenOrTakeDone( filescale.getAbsolutePath() );

                            // The original photo is removed only once the scaled copy is written
                            // and reported; if an earlier step threw, it stays.
                            mTakenPhoto.delete();
                        }
                        // Cleared after any OK result, read or not; a cancelled capture leaves it
                        // set until the next camera request replaces it.
                        mTakenPhoto = null;
                    }
                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Releases a caller still waiting on dialog ids 1 to 7 with result 0. Here the caller is woken
     * first and the dialog removed afterwards.
     */
    public void onResume() {
        if (mShowDialog) {
            if (mDialogID >= DIALOG_FIRST && mDialogID <= DIALOG_LAST) {
                // Set before notifyAll so the woken caller reads it as Cancel.
                mReturnCode = 0;
                mShowDialog = false;
                synchronized (mLocker) {
                    mLocker.notifyAll();
                }

                try {
                    // dismissDialog throws when no dialog with this id was shown; that is ignored.
                    mMainApp.mMainActivity.dismissDialog(mDialogID);
                } catch (Exception e) {
                }

                mDialogID = DIALOG_NONE;
            }
        }
    }

    /**
     * Called when the activity pauses; does anything only while mShowDialog is set.
     */
    public void onPause() {
        if (mShowDialog) {
            // Only ids 1..7 count as waiting dialogs. The web dialog (100) is never released here.
            // The waiting caller is woken with mReturnCode 0, the same result as Cancel, after
            // the dialog is closed, as the woken caller clears mDialogID.
            if (mDialogID >= DIALOG_FIRST && mDialogID <= DIALOG_LAST) {
                try {
                    mMainApp.mMainActivity.dismissDialog(mDialogID);
                } catch (Exception e) {
                }

                mReturnCode = 0;
                mShowDialog = false;
                synchronized (mLocker) {
                    mLocker.notifyAll();
                }

                mDialogID = DIALOG_NONE;
            }
        }
    }
}
