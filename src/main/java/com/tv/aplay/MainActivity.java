/*
 * Runs the settings screen for the render service: it shows the app version, the service state and
 * an editable device name, and offers a restart button. Name editing is driven by the `editing`
 * and `backPressedWhileEditing` flags. Clicking the name row starts an edit, Enter or center saves
 * it after validation, Back cancels it through handleBackKey, and onStop discards any open edit.
 * Service-state messages reach handleMessage, which updates the status text and the restart
 * overlay. On the first resume after a stop, it asks UpgradeManager whether to show an upgrade
 * prompt or registers itself as the listener for a check; onPause removes that listener.
 */
package com.tv.aplay;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.changhong.dmr.R;
import com.common.utils.ToastUtils;
import com.common.utils.UpgradeManager;
import com.common.utils.UpgradeStateListener;
import com.zennolia.dmrender.BaseActivity;
import com.zennolia.dmrender.DMRApplication;
import com.zennolia.service.RenderService;
import com.zennolia.service.ServiceState;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        UpgradeStateListener {

    private static final String TAG = "MainActivity";
    /**
     * Inclusive bounds of the range that isChineseChar treats as Chinese; the same range appears
     * in both name regexes.
     */
    private static final int CHINESE_6763_CODE_START = 0x4e00;
    private static final int CHINESE_6763_CODE_END = 0x9fa5;

    /**
     * One or more ASCII letters, digits or chars from the Chinese range; because isValidName uses
     * matches(), an empty name fails this pattern.
     */
    private static final String nameRegex = "[a-z0-9A-Z\u4e00-\u9fa5]+";
    /**
     * Every part may match zero chars, so this pattern matches the empty string too.
     */
    private static final String atServerNameRegex = "[a-z0-9A-Z\u4e00-\u9fa5]*@*[a-z0-9A-Z\u4e00-\u9fa5]*";

    private FrameLayout restartingLayout;

    /**
     * Set by restartService and cleared by message 1002 or 1006; while it is true,
     * dispatchKeyEvent consumes every key, Back included.
     */
    private boolean restarting = false;

    private Button restartButton;

    /**
     * Makes the upgrade check in onResume run once per visible period; onStop resets it.
     */
    private boolean resumeHandled = false;
    /**
     * True while this activity is UpgradeManager's state listener, so onPause knows whether to
     * detach it.
     */
    private boolean waitingServiceCallback = false;

    private BroadcastReceiver userNameReceiver;

    private RelativeLayout deviceNameLayout;
    TextView deviceName;
    private TextView deviceState;
    private TextView deviceStateDesc;
    EditText deviceNameEdit;
    /**
     * Set by dispatchKeyEvent when Back arrives during an edit, and consumed and reset by
     * handleBackKey.
     */
    boolean backPressedWhileEditing = false;
    boolean editing = false;

    private TextWatcher nameWatcher = new NameTextWatcher(this);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_restart:
                restartService();
                break;
            case R.id.dev_name:
                beginNameEdit();
                break;
            default:
                break;
        }
    }

    /**
     * Both bounds are inclusive, so 0x4E00 and 0x9FA5 each count as Chinese.
     */
    private boolean isChineseChar(char c) {
        if (c >= CHINESE_6763_CODE_START && c <= CHINESE_6763_CODE_END) {
            return true;
        }
        return false;
    }

    private boolean hasSpecialChars(String text) {
        String regEx = "[`~!#$%^&*()+=|{}':;',\\[\\].<>/?~！#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(text);
        return m.find();
    }

    /**
     * Compiles the chosen pattern on every call. For example, with isAtServerName false, "TV 2"
     * fails because of the space and "" fails because nameRegex needs at least one char.
     */
    final boolean isValidName(String text, boolean isAtServerName) {
        Pattern p;
        if (isAtServerName) {
            p = Pattern.compile(atServerNameRegex);
        } else {
            p = Pattern.compile(nameRegex);
        }
        // The whole text must match, so names that also hold other chars are rejected.
        Matcher m = p.matcher(text);
        return m.matches();
    }

    /**
     * The limit is 16 chars and drops to 10 as soon as any char falls in the Chinese range. For
     * example, "客厅电视ABCDEFG" (4 + 7 = 11 chars) is rejected, while "LivingRoomTV1234" (16 ASCII
     * chars) passes. Length counts UTF-16 units.
     */
    final boolean isNameLengthValid(String name) {
        String serviceName = name;
        int chinenseChar = 0;
        int englishChar = 0;
        int maxLength = 16;
        for (int i = 0; i < serviceName.length(); i++) {
            if (isChineseChar(serviceName.charAt(i))) {
                chinenseChar += 1;
            } else {
                englishChar += 1;
            }
        }

        if (chinenseChar != 0) {
            maxLength = 10;
        }
        if (serviceName.length() > maxLength) {
            return false;
        }
        return true;
    }

    /**
     * The system setting "user_device_name" takes precedence. When it is non-empty it is shown and
     * the editable row is hidden, so the name can't be edited here. Otherwise the server nickname
     * fills both the label and the edit field, and the row is shown.
     */
    private void refreshDeviceName() {

        String devName = Settings.System.getString(getContentResolver(),
                "user_device_name");
        Log.d(TAG, "Settings.System.getString devName="+devName);
        if (devName != null && devName.length() > 0) {
            deviceName.setText(devName);
            deviceNameLayout.setVisibility(View.INVISIBLE);
        } else {
            deviceName.setText(app.getServerConfig().getNickname());
            deviceNameEdit.setText(app.getServerConfig().getNickname());
            deviceNameLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a new thread for WakeLockTask on each call, and onResume calls this on every resume.
     */
    private void startStatusThread() {
        new Thread(new WakeLockTask(this))
                .start();
    }

    /**
     * Refuses with a toast while the service reports STARTING. Otherwise it shows the overlay and
     * sets `restarting`, which blocks keys until handleMessage clears it.
     */
    private void restartService() {
        if (ServiceState.STARTING == RenderService.getState()) {
            ToastUtils.makeToast(MainActivity.this, R.string.detect_tip,
                    0).show();
            return;
        }

        restartingLayout.setVisibility(View.VISIBLE);
        restarting = true;

        app.startRestartThread();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (restarting) {
            return true;
        }

        int kEvent = event.getKeyCode();
        // Consuming Down while editing keeps focus from moving down out of the name field.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && editing) {
            return true;

        } else if ((kEvent == KeyEvent.KEYCODE_ENTER || kEvent == KeyEvent.KEYCODE_DPAD_CENTER) && editing) {
            // Ends edit mode before saving, so if the name is rejected, saveDeviceName restores
            // the old text into a field that is no longer editable.
            deviceNameEdit.setFocusable(false);
            deviceNameEdit.setBackgroundDrawable(null);
            deviceNameLayout.requestFocus();
            deviceNameLayout.setBackgroundResource(R.drawable.bg_selector);
            editing = false;

            saveDeviceName();
            return true;

        } else if (kEvent == KeyEvent.KEYCODE_BACK && editing) {
            // handleBackKey() cancels the edit when this flag is set
            backPressedWhileEditing = true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Makes the field focusable and moves the cursor to the end of any existing text, so typing
     * appends.
     */
    private void beginNameEdit() {
        deviceNameEdit.setFocusable(true);
        deviceNameEdit.setBackgroundResource(R.color.white);
        deviceNameEdit.requestFocus();

        deviceNameLayout.setBackgroundResource(R.drawable.setitem_bg_foucs);

        editing = true;
        String s = deviceNameEdit.getText().toString();
        if (s.length() > 0) {
            deviceNameEdit.setSelection(s.length());
        }
    }

    /**
     * Compares the trimmed text with the current nickname; if they are equal, nothing is saved and
     * no toast appears. For example, " TV2 " trims to "TV2"; if that differs from the nickname and
     * passes both the character and length checks, it is stored through setDeviceName and shown in
     * the label. A failed check instead restores the nickname and shows a toast specific to the
     * check that failed.
     */
    private void saveDeviceName() {
        String et = deviceNameEdit.getText().toString().trim();
        if (!(app.getServerConfig().getNickname()).equals(et)) {
            if ("".equals(et) || !isValidName(et, false)) {// 不能为空，不能有特殊字符...
                deviceNameEdit.setText(app.getServerConfig().getNickname());
                ToastUtils.makeToast(this,
                        R.string.setting_server_name_illegal, 0).show();
            } else {
                if (!isNameLengthValid(et)) {
                    deviceNameEdit.setText(app.getServerConfig().getNickname());
                    ToastUtils.makeToast(this,
                            R.string.setting_server_name_size_error, 0).show();
                } else {
                    app.getServerConfig().setDeviceName(getApplicationContext(), et);
                    deviceName.setText(et);
                    ToastUtils.makeToast(this,
                            R.string.service_name_modify, 0).show();
                }
            }
        }
    }

    /**
     * Discards the typed text by resetting the field to the stored nickname, then leaves edit mode
     * the same way a save does.
     */
    private void cancelNameEdit() {
        if (deviceNameEdit != null) {
            deviceNameEdit.setText(app.getServerConfig().getNickname());
            deviceNameEdit.setFocusable(false);
            deviceNameEdit.setBackgroundDrawable(null);

            deviceNameLayout.requestFocus();
            deviceNameLayout.setBackgroundResource(R.drawable.bg_selector);

            editing = false;
        }
    }

    /**
     * Reuses an existing receiver instance. Registration happens once in onCreate and is paired
     * with unregisterNameReceiver in onDestroy.
     */
    private void registerNameReceiver() {
        if (userNameReceiver == null) {
            userNameReceiver = new DeviceNameReceiver(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.google.android.tv.intent.action.USER_DEVICE_NAME_UPDATED");

        registerReceiver(userNameReceiver, filter);
    }

    private void unregisterNameReceiver() {
        if (userNameReceiver != null) {
            unregisterReceiver(userNameReceiver);
            // Clearing the field makes a second call a no-op instead of unregistering twice.
            userNameReceiver = null;
        }
    }

    @Override
    protected boolean handleBackKey() {
        // Cancels only when Back was seen during an edit; every other Back goes to the base class.
        if (editing && backPressedWhileEditing) {
            cancelNameEdit();
            deviceNameLayout.requestFocus();
            deviceNameEdit.setFocusable(false);
            deviceNameEdit.setBackgroundDrawable(null);
            backPressedWhileEditing = false;
            return true;
        }
        return super.handleBackKey();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_setting);

        TextView version_tv = (TextView) findViewById(R.id.tv_set_version);

        // If the package lookup fails, the version label keeps its layout text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            version_tv.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        deviceName = (TextView) findViewById(R.id.device_name);
        deviceStateDesc = (TextView) findViewById(R.id.device_state_des);
        deviceStateDesc.setText(getResources().getString(R.string.setting_title_service_status));
        deviceState = (TextView) findViewById(R.id.device_state);
        deviceState.setText(getResources().getString(R.string.setting_opening3));

        deviceNameLayout = (RelativeLayout) findViewById(R.id.dev_name);
        deviceNameLayout.setOnClickListener(this);
        deviceNameEdit = (EditText) findViewById(R.id.et_dev_name);
        deviceNameEdit.addTextChangedListener(nameWatcher);

        restartButton = (Button) findViewById(R.id.btn_restart);
        restartButton.setOnClickListener(this);
        restartingLayout = (FrameLayout) findViewById(R.id.layout_restarting);
        // The overlay starts hidden and is shown only by restartService.
        restartingLayout.setVisibility(View.INVISIBLE);

        registerNameReceiver();
    }

    @Override
    protected void onStop() {
        // Discarding the edit here means the recovery branch in onResume, which needs `editing`,
        // only runs after a pause without a stop.
        if (editing) {
            cancelNameEdit();
            deviceNameLayout.requestFocus();
        }
        super.onStop();
        // Lets the next onResume run the upgrade check again.
        resumeHandled = false;
    }

    @Override
    protected void onDestroy() {
        unregisterNameReceiver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // save the displayed name so it can be restored on resume
        Intent data = getIntent();
        if (data != null) {
            // Keeps the current label text in the activity's Intent so onResume can restore it
            // while an edit is in progress.
            data.putExtra("serviceName", deviceName.getText().toString());
        }
        super.onPause();

        // Detaches this activity from UpgradeManager so no state callback reaches it while paused.
        if (waitingServiceCallback) {
            waitingServiceCallback = false;
            UpgradeManager.getInstance().setStateListener(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!resumeHandled) {
            resumeHandled = true;

            UpgradeManager manager = UpgradeManager.getInstance();
            // With a notification pending, a prompt appears only for a forced upgrade; if the
            // saved force flag is set, the render service is stopped first. With nothing pending,
            // the activity registers as listener and starts a check unless one is already running.
            if (manager.getPendingNotify()) {
                if (manager.getForceUpgrade()) {
                    // Service is started
                    if (manager.getSavedForceUpgrade(getApplicationContext())) {
                        DMRApplication.getInstance().stopRenderService();
                        DMRApplication.getInstance().showUpgradePrompt(true);
                    } else {
                        DMRApplication.getInstance().showUpgradePrompt(false);
                    }
                }
            } else {
                waitingServiceCallback = true;
                manager.setStateListener(this);
                if (!manager.getChecking()) {
                    manager.start(getApplicationContext());
                }
            }
        }

        startStatusThread();

        // recover the name being edited
        Intent data = getIntent();
        // Restores the unsaved name only if editing survived the pause; otherwise the name is
        // reloaded from settings.
        if (data != null && editing) {
            deviceNameEdit.requestFocus();
            deviceNameLayout.setBackgroundResource(R.drawable.setting_pane_item_bg);

            String newName = data.getStringExtra("serviceName");
            deviceNameEdit.setText(newName);
            deviceNameEdit.setSelection(deviceNameEdit.getText().length());
            deviceName.setText(newName);
        } else {
            refreshDeviceName();
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // Case 1001 only sets the status text to the opening string.
            case 1001:

                deviceState.setText(getResources().getString(R.string.setting_opening3));
                break;
            // Case 1002 ends a restart: it enables the start setting, hides the overlay and shows
            // the open state.
            case 1002:

                restarting = false;
                app.getServerConfig().setStartServerEnabled(true);
                restartingLayout.setVisibility(View.INVISIBLE);
                deviceState.setText(getResources().getString(R.string.setting_open));
                break;
            // Case 1005 only sets the status text to the closing string.
            case 1005:

                deviceState.setText(getResources().getString(R.string.setting_closing3));
                break;
            // Case 1006 disables the start setting and shows the closed state.
            case 1006:

                app.getServerConfig().setStartServerEnabled(false);
                deviceState.setText(getResources().getString(R.string.setting_close));
                // During a restart, the overlay stays visible and only the flag is cleared; 1002
                // is the case that hides it.
                if (!restarting) {
                    restartingLayout.setVisibility(View.INVISIBLE);
                } else {
                    restarting = false;
                }
                break;
            // Case 1008 reloads the name through refreshDeviceName, the same path the name
            // receiver's updates can lead to.
            case 1008:

                refreshDeviceName();
                break;
            default:
                break;
        }
    }

    @Override
    public void onStateChanged(boolean forceUpgrade) {
        if (forceUpgrade) {
            DMRApplication.getInstance().stopRenderService();
        }
        DMRApplication.getInstance().showUpgradePrompt(forceUpgrade);
    }
}
