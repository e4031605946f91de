/*
 * Runs the on-screen controls for a live broadcast: the live indicator and elapsed-time
 * chronometer, the stream health bar, the connecting and rotation notices, and a chat overlay with
 * an unread counter. The hosting activity must implement both ModeListener and
 * View.OnClickListener. It pushes broadcast, talkback, chat, health and orientation events into
 * the package-private callbacks below, and it handles most button clicks itself. Chat history and
 * the unread count outlive activity recreation through the saved-state Bundle. Configuration
 * changes rebuild the view with Utils.fullReattach. Two flags let onPause keep the landscape lock
 * while that rebuild is running.
 */
package com.galdalio.iris;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdalio.broadcaster.BroadcastStatus;
import com.galdalio.broadcaster.TalkbackState;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public final class LiveModeFragment extends Fragment implements View.OnClickListener {

    /**
     * Passed to ModeListener.onFragmentCreated so the listener can tell which fragment has just
     * come up.
     */
    static final String TAG = "LiveModeFragment";

    /**
     * Time-only formatter in the default locale. It stamps each chat line with the time the line
     * arrived.
     */
    private final DateFormat mFormatter = DateFormat.getTimeInstance();

    /**
     * Holds the hosting activity, cast in onActivityCreated. It is nulled in onDestroyView, and
     * later callbacks test for null to know the view is gone.
     */
    private ModeListener mModeListener;

    private ViewGroup mLiveIndicatorLayout;
    private TextView mLiveIndicatorText;
    private Chronometer mLiveChronometer;
    private ColoredBarView mStreamHealthBar;
    private TextView mStreamHealthText;
    private ListView mChatListView;
    private ImageButton mBroadcastButton;
    private ImageButton mSwitchCameraButton;
    private ImageButton mTorchButton;
    private ImageButton mEditTitleButton;
    private ImageButton mChatButton;
    private TextView mChatNoticeTextView;
    private ImageButton mTalkbackStopButton;
    private TextView mConnectingNoticeTextView;
    private TextView mRotationNoticeTextView;
    private View mRotatingLayout;
    private View mRotationNoticeOverlay;

    /**
     * Texts and times are saved as two parallel string lists under these keys, plus the unread
     * count.
     */
    private static final String CHAT_TEXTS = "chat_message_texts";
    private static final String CHAT_TIMES = "chat_message_times";
    private static final String CHAT_UNREAD = "chat_messages_unread";
    private ChatLineArrayAdapter mChatAdapter;
    /**
     * Counts messages that arrived while the chat list was hidden. updateChatNotice resets it to
     * zero whenever the list is visible.
     */
    private int mChatUnread;
    /**
     * mDeferredReattach records a configuration change that arrived while the fragment was not
     * resumed. mDoingReattach marks a rebuild in progress so onPause keeps the orientation
     * request.
     */
    private boolean mDeferredReattach = false;
    private boolean mDoingReattach = false;
    private AngleLowPassFilter mRotationNoticeFilter;
    private Settings mSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once here; onDestroy nulls it, which the IDLE branch of onConnectionStatusChange
        // checks for.
        mSettings = Settings.getInstance(getActivity());

        mChatUnread = 0;

        mChatAdapter = new ChatLineArrayAdapter(getActivity(),
            R.layout.chatline, R.id.chat_line_textview, R.id.chat_line_timeview);

        if (savedInstanceState != null) {
            ArrayList<String> texts = savedInstanceState.getStringArrayList(CHAT_TEXTS);
            ArrayList<String> times = savedInstanceState.getStringArrayList(CHAT_TIMES);
            // Lines are restored only if both lists exist and their lengths match. For example, 3
            // texts with 2 times restores no lines at all, but the unread count below is still
            // restored.
            if (texts != null && times != null && texts.size() == times.size()) {
                int count = texts.size();
                for (int i = 0; i < count; ++i) {
                    mChatAdapter.add(new ChatLine(times.get(i), texts.get(i)));
                }
            }
            mChatUnread = savedInstanceState.getInt(CHAT_UNREAD, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_mode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Assigned before super so the listener exists for the calls that follow. An activity that
        // does not implement ModeListener fails here with ClassCastException.
        mModeListener = (ModeListener) getActivity();
        super.onActivityCreated(savedInstanceState);
        mModeListener.onFragmentCreated(TAG);

        mChatListView = (ListView) getView().findViewById(R.id.ChatListView);
        mChatListView.setAdapter(mChatAdapter);
        mBroadcastButton = (ImageButton) getView().findViewById(R.id.BroadcastButton);
        mSwitchCameraButton = (ImageButton) getView().findViewById(R.id.SwitchCameraButton);
        mTorchButton = (ImageButton) getView().findViewById(R.id.TorchButton);
        mEditTitleButton = (ImageButton) getView().findViewById(R.id.TitleButton);
        mChatButton = (ImageButton) getView().findViewById(R.id.ChatButton);
        mChatNoticeTextView = (TextView) getView().findViewById(R.id.ChatNoticeTextView);
        mTalkbackStopButton = (ImageButton) getView().findViewById(R.id.TalkbackStopButton);
        mLiveIndicatorLayout = (ViewGroup) getView().findViewById(R.id.LiveIndicatorLayout);
        mLiveIndicatorText = (TextView) getView().findViewById(R.id.LiveIndicatorTextView);
        mLiveChronometer = (Chronometer) getView().findViewById(R.id.LiveChronometer);
        mStreamHealthBar = (ColoredBarView) getView().findViewById(R.id.StreamHealthView);
        mStreamHealthText = (TextView) getView().findViewById(R.id.StreamHealthTextView);
        mConnectingNoticeTextView = (TextView) getView().findViewById(R.id.ConnectingNoticeTextView);
        mRotationNoticeOverlay = getView().findViewById(R.id.RotationNoticeOverlay);
        mRotatingLayout = getView().findViewById(R.id.RotatingLayout);
        mRotationNoticeTextView = (TextView) getView().findViewById(R.id.RotationNoticeTextView);

        // A fresh filter is made for every new view, so angle smoothing starts over after each
        // reattach.
        mRotationNoticeFilter = new AngleLowPassFilter(5);

        // The torch, broadcast, camera, title and talkback-stop buttons report to the activity.
        // The chat button and the unread notice are handled by onClick in this class.
        View.OnClickListener outerOnClickListener = (View.OnClickListener) getActivity();
        mTorchButton.setOnClickListener(outerOnClickListener);
        mChatButton.setOnClickListener(this);
        mChatNoticeTextView.setOnClickListener(this);
        mBroadcastButton.setOnClickListener(outerOnClickListener);
        mSwitchCameraButton.setOnClickListener(outerOnClickListener);
        mEditTitleButton.setOnClickListener(outerOnClickListener);
        mTalkbackStopButton.setOnClickListener(outerOnClickListener);

        // Stays disabled until there is chat history; onChatMessage enables it on the first
        // message.
        mChatButton.setEnabled(!mChatAdapter.isEmpty());
        // onCameraPreviewStateChanged re-evaluates the same conditions later, once camera info may
        // have changed.
        mSwitchCameraButton.setVisibility(mModeListener.getCamCount() > 1 ? View.VISIBLE : View.GONE);
        mTorchButton.setVisibility(mModeListener.hasTorch() ? View.VISIBLE : View.GONE);

        updateChatNotice();
    }

    @Override
    public void onPause() {
        super.onPause();
        mModeListener.onFragmentPaused();
        // During a rebuild the landscape request set in onResume is kept. Otherwise the lock is
        // released while the fragment is not in front.
        if (!mDoingReattach) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When resumed, the view is rebuilt immediately. mDoingReattach stays true across the
        // pause this causes, so onPause leaves the orientation alone.
        if (isResumed()) {
            mDoingReattach = true; // clear if completed in onResume(), see below
            Utils.fullReattach(this);
        } else {
            mDeferredReattach = true;
        }
    }

    @Override
    public void onResume() {
        // The landscape request is made before super.onResume, so it is in place before the
        // fragment is resumed.
        if (mSettings.getLandscapeOnlyLive()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        super.onResume();
        // A configuration change that arrived while paused is replayed here instead of in
        // onConfigurationChanged.
        if (mDeferredReattach) {
            mDeferredReattach = false;
            mDoingReattach = true; // clear if completed in onResume
            Utils.fullReattach(this);
        } else {
            // An ordinary resume with no rebuild pending ends any earlier rebuild and re-announces
            // the fragment to the listener.
            mDoingReattach = false;
            mModeListener.onFragmentCreated(TAG);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only view-scoped state is dropped here. The chat adapter, unread count and settings
        // remain until onDestroy, so chat messages keep accumulating while no view exists.
        mModeListener = null;

        mLiveIndicatorLayout = null;
        mLiveIndicatorText = null;
        mLiveChronometer = null;
        mStreamHealthBar = null;
        mStreamHealthText = null;
        mChatListView = null;
        mBroadcastButton = null;
        mSwitchCameraButton = null;
        mTorchButton = null;
        mEditTitleButton = null;
        mChatButton = null;
        mChatNoticeTextView = null;
        mTalkbackStopButton = null;
        mConnectingNoticeTextView = null;
        mRotationNoticeTextView = null;
        mRotatingLayout = null;
        mRotationNoticeOverlay = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // After onDestroy the adapter is null and nothing is saved.
        if (outState != null && mChatAdapter != null) {
            final int count = mChatAdapter.getCount();
            ArrayList<String> texts = new ArrayList<String>(count);
            ArrayList<String> times = new ArrayList<String>(count);
            for (int i = 0; i < count; ++i) {
                ChatLine line = mChatAdapter.getItem(i);
                texts.add(line.mText);
                times.add(line.mTime);
            }
            outState.putStringArrayList(CHAT_TEXTS, texts);
            outState.putStringArrayList(CHAT_TIMES, times);
            outState.putInt(CHAT_UNREAD, mChatUnread);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onChatMessage checks the adapter for null, so messages that arrive after this point are
        // not stored.
        mChatAdapter = null;
        mSettings = null;
    }

    @Override
    public void onClick(View v) {
        // The unread notice and the chat button both toggle the list.
        if (v.getId() == R.id.ChatNoticeTextView || v.getId() == R.id.ChatButton) {
            if (mChatListView != null && mChatButton != null) {
                // visible is the new state after the toggle: a list that is currently shown gets
                // hidden, and a hidden one gets shown.
                final boolean visible = mChatListView.getVisibility() != View.VISIBLE;
                mChatListView.setVisibility(visible ? View.VISIBLE : View.GONE);
                // The off icon on a blue circle is shown while the list is open. The on icon on a
                // white circle is shown while it is closed.
                mChatButton.setImageResource(visible ? R.drawable.btn_ic_chat_off : R.drawable.btn_ic_chat_on);
                mChatButton.setBackgroundResource(visible ? R.drawable.circle_blue : R.drawable.circle_white);
            }
            // Opening the list makes updateChatNotice clear the unread count and hide the notice.
            updateChatNotice();
        }
    }

    public void onTalkbackStateChanged(TalkbackState state) {
        if (mTalkbackStopButton != null) {
            // The stop button is shown for every talkback state other than IDLE.
            mTalkbackStopButton.setVisibility(state == TalkbackState.IDLE ? View.GONE : View.VISIBLE);
        }
    }

    void onConnectionStatusChange(BroadcastStatus status) {
        if (mBroadcastButton != null) {
            // The content description names the action the button performs next: broadcast when
            // IDLE, stop otherwise.
            int resId = status == BroadcastStatus.IDLE ? R.string.broadcast_button : R.string.stop_button;
            mBroadcastButton.setContentDescription(getString(resId));
        }
        // RECONNECTING is in both sets, so the connecting notice and the live indicator show
        // together and the chronometer keeps running through a reconnect.
        boolean showConnectingNotice = status == BroadcastStatus.STARTING
            || status == BroadcastStatus.PREPARED
            || status == BroadcastStatus.RECONNECTING;
        boolean showLiveIndicator = status == BroadcastStatus.CAPTURING
            || status == BroadcastStatus.RECONNECTING;
        if (mConnectingNoticeTextView != null) {
            mConnectingNoticeTextView.setText(status == BroadcastStatus.RECONNECTING
                ? R.string.reconnecting_notice : R.string.connecting_notice);
            // The text is set before visibility, so the notice never shows the wrong wording for
            // RECONNECTING.
            mConnectingNoticeTextView.setVisibility(showConnectingNotice ? View.VISIBLE : View.GONE);
            // Hide the rotation indicator if we're showing the connecting indicator:
            if (mRotationNoticeOverlay != null && showConnectingNotice) {
                mRotationNoticeOverlay.setVisibility(View.GONE);
            }
        }
        if (mLiveIndicatorText != null) {
            mLiveIndicatorText.setVisibility(showLiveIndicator ? View.VISIBLE : View.GONE);
        }
        if (mLiveIndicatorLayout != null) {
            mLiveIndicatorLayout.setVisibility(showLiveIndicator ? View.VISIBLE : View.GONE);
        }
        if (mLiveChronometer != null) {
            if (showLiveIndicator) {
                // The base is reset only when the chronometer becomes visible. CAPTURING, then
                // RECONNECTING, then CAPTURING keeps the original start time.
                if (mLiveChronometer.getVisibility() != View.VISIBLE) {
                    mLiveChronometer.setVisibility(View.VISIBLE);
                    mLiveChronometer.setBase(SystemClock.elapsedRealtime());
                    mLiveChronometer.start();
                }
            } else {
                mLiveChronometer.setVisibility(View.GONE);
                mLiveChronometer.stop();
            }
        }
        // Back at IDLE, the orientation request returns to what the setting asks for. A late IDLE
        // after onDestroy() (settings gone) or detach (no activity) has nothing to set.
        if (status == BroadcastStatus.IDLE && mSettings != null && getActivity() != null) {
            int orientation = (mSettings.getLandscapeOnlyLive() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            getActivity().setRequestedOrientation(orientation);
        }
    }

    void onStreamHealthUpdate(int streamHealth) {
        if (mStreamHealthBar != null) {
            // The text view is set and cleared together with the bar, so the single null check
            // covers both.
            mStreamHealthBar.setValue(streamHealth);
            mStreamHealthText.setText(getString(R.string.stream_health_status, streamHealth));
        }
    }

    void onChatMessage(String text) {
        if (mChatAdapter != null) {
            // History is capped at 100 lines. The oldest lines are removed first so that, after
            // the add, no more than 100 remain.
            while (mChatAdapter.getCount() >= 100) {
                mChatAdapter.remove(mChatAdapter.getItem(0));
            }
            mChatAdapter.add(new ChatLine(mFormatter.format(new Date()), text));
        }
        // The first message enables a chat button that was disabled because the history was empty.
        if (mChatButton != null && !mChatButton.isEnabled()) {
            mChatButton.setEnabled(true);
        }
        // The count goes up even without an adapter. updateChatNotice sets it back to zero if the
        // list is open.
        mChatUnread++;
        updateChatNotice();
    }

    void onCameraPreviewStateChanged() {
        if (mModeListener == null) {
            // We've been destroyed
            return;
        }
        if (mSwitchCameraButton != null) {
            mSwitchCameraButton.setVisibility(mModeListener.getCamCount() > 1 ? View.VISIBLE : View.GONE);
        }
        if (mTorchButton != null) {
            mTorchButton.setVisibility(mModeListener.hasTorch() ? View.VISIBLE : View.GONE);
        }
    }

    void onOrientationChanged(int orientation, int rotation) {
        if (mRotationNoticeOverlay == null) {
            // We've been destroyed
            return;
        }
        // With no sensor reading there is nothing to compare against, so the notice is hidden.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            mRotationNoticeOverlay.setVisibility(View.GONE);
            return;
        }
        // The connecting notice takes precedence over the rotation notice;
        // onConnectionStatusChange hides the overlay for the same reason.
        if (mConnectingNoticeTextView != null && mConnectingNoticeTextView.getVisibility() == View.VISIBLE) {
            mRotationNoticeOverlay.setVisibility(View.GONE);
            return;
        }
        Activity activity = getActivity();
        int requestedOrientation = activity != null ? activity.getRequestedOrientation() : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // The notice appears only while an orientation is actually requested, for example the
        // sensor-landscape lock. With no request, the display follows the device anyway.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            mRotationNoticeOverlay.setVisibility(View.GONE);
            return;
        }
        int displayedOrientation = 0;
        // Converts the display rotation constant to degrees. Any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0: displayedOrientation =   0; break;
            case Surface.ROTATION_90: displayedOrientation =  90; break;
            case Surface.ROTATION_180: displayedOrientation =180; break;
            case Surface.ROTATION_270: displayedOrientation =270; break;
        }
        // Reverses the direction of the sensor angle so it can be compared with the display
        // rotation. 90 becomes 270, and 0 stays 0 because of the modulo.
        orientation = (360 - orientation) % 360;

        mRotationNoticeFilter.putDegrees(orientation);
        // The signed difference between the display rotation and the smoothed device angle falls
        // in the range -180 to 180.
        int smallestAngle = getSmallestAngle(displayedOrientation, mRotationNoticeFilter.averageDegrees());

        // These thresholds form hysteresis. The layout turns at 45 degrees or more, the overlay
        // appears only beyond 55, and it hides below 45. Between 45 and 55 the overlay keeps its
        // last state. Example: display 90, smoothed angle 0, difference -90, layout rotation 270,
        // overlay shown.
        if (Math.abs(smallestAngle) >= 45) {
            mRotatingLayout.setRotation((smallestAngle + 360) % 360);
        }
        if (Math.abs(smallestAngle) > 55) {
            mRotationNoticeOverlay.setVisibility(View.VISIBLE);
        }
        if (Math.abs(smallestAngle) < 45) {
            mRotationNoticeOverlay.setVisibility(View.GONE);
        }
    }

    private static int getSmallestAngle(int sourceAngle, int targetAngle) {
        // k is wrapped into the range -180 to 180. (0, 270) gives 270, then -90. (270, 10) gives
        // -260, then 100.
        int k = targetAngle - sourceAngle;
        if (k < -180) k += 360;
        if (k > 180) k -= 360;
        return k;
    }

    void initBroadcasting() {
        // Must be called while attached, because getActivity is dereferenced without a check.
        final Context ctx = getActivity().getApplicationContext();
        if (!IrisApi.hasNetwork(ctx)) {
            Toast.makeText(ctx, R.string.no_network_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until the callback runs, so a second tap cannot start another
        // request while this one is pending.
        if (mBroadcastButton != null) {
            mBroadcastButton.setEnabled(false);
        }
        if (mRotationNoticeOverlay != null) {
            mRotationNoticeOverlay.setVisibility(View.GONE);
        }
        if (mConnectingNoticeTextView != null) {
            mConnectingNoticeTextView.setText(R.string.connecting_notice);
            mConnectingNoticeTextView.setVisibility(View.VISIBLE);
        }
        Settings settings = Settings.getInstance(getActivity());
        IrisApi.ingest(ctx, settings.getIrisToken(), new IrisApi.Callback() {

            @Override
            public void onDone(int responseCode, JSONObject response) {
                // The UI is restored before the resumed check, so the button comes back even when
                // the result itself is discarded.
                if (mConnectingNoticeTextView != null) {
                    mConnectingNoticeTextView.setVisibility(View.GONE);
                }

                if (mBroadcastButton != null) {
                    mBroadcastButton.setEnabled(true);
                }
                // If the fragment was paused or its view destroyed meanwhile, the response is
                // dropped with no toast, logout or broadcast.
                if (!isResumed() || mModeListener == null) return;

                // Code 0 is reported as no response. Any other code without a JSON body is
                // reported by its number.
                if (responseCode == 0) {
                    Toast.makeText(ctx, R.string.no_response_toast, Toast.LENGTH_LONG).show();
                } else if (response == null) {
                    Toast.makeText(ctx, getString(R.string.unexpected_response_code_toast, responseCode), Toast.LENGTH_LONG).show();
                } else if (response.isNull("username") || response.optString("username").isEmpty()
                    || response.isNull("password") || response.optString("password").isEmpty()) {
                    // A null or empty username or password counts as a failed login. The server's
                    // error message is shown when present, then the user is logged out.
                    JSONObject error = response.optJSONObject("error");
                    if (error != null && !error.isNull("message")) {
                        Toast.makeText(ctx, getString(R.string.login_failed_message_toast, error.optString("message")), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ctx, getString(R.string.unexpected_response_code_toast, responseCode), Toast.LENGTH_LONG).show();
                    }
                    mModeListener.logout();
                } else {
                    // The complete response object is handed to the listener to start streaming.
                    mModeListener.startBroadcast(response);
                }
            }
        });
    }

    private void updateChatNotice() {
        if (mChatNoticeTextView == null || mChatListView == null) return;
        // Messages are treated as read while the list is open, so the counter shows only messages
        // that arrived while it was closed.
        if (mChatListView.getVisibility() == View.VISIBLE) mChatUnread = 0;
        mChatNoticeTextView.setText(String.format("%d", mChatUnread));
        mChatNoticeTextView.setVisibility(mChatUnread > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * toString returns the text, so ArrayAdapter's default binding puts the text into the row's
     * text view.
     */
    private static final class ChatLine {
        public final String mTime;
        public final String mText;

        ChatLine(String time, String text) {
            mTime = time;
            mText = text;
        }

        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * The superclass fills chat_line_textview from each item's toString. getView then fills the
     * separate time view.
     */
    private static final class ChatLineArrayAdapter extends ArrayAdapter<ChatLine> {
        private final int mTimeViewResourceId;

        public ChatLineArrayAdapter(Context context, int resource, int textViewResourceId, int timeViewResourceId) {
            super(context, resource, textViewResourceId);
            mTimeViewResourceId = timeViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            // A time-view id of 0 skips time binding, leaving rows with text only.
            if (mTimeViewResourceId != 0) {
                TextView timeView = (TextView) row.findViewById(mTimeViewResourceId);
                timeView.setText(this.getItem(position).mTime);
            }
            return row;
        }
    }
}
