/*
 * Obtains microphone access and then screen-capture consent before a recording starts, using a
 * fragment that shows no view of its own. onCreate calls checkPermissions, which either goes
 * straight to the system screen-capture prompt when the microphone is usable or requests
 * RECORD_AUDIO. onRequestPermissionsResult and onActivityResult then route to the capture prompt,
 * a settings-guide dialog, RecordService.start, or back to the record menu, and the branches that
 * end the flow finish the host activity. The micPermissionGranted flag and delayMillis carry state
 * between these callbacks.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.ui.base.AbsFragment;
import cn.m4399.operate.ui.base.ActionDialog;
import cn.m4399.operate.ui.base.BaseDialog;
import cn.m4399.operate.video.record.sus.SuspensionController;
import androidx.core.content.ContextCompat;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordPermissionFragment extends AbsFragment {
  /**
   * Request codes that tell the runtime-permission callback and the two activity-result cases
   * apart.
   */
  private static final int PERMISSION_REQUEST_CODE = 1;
  private static final int PROJECTION_REQUEST_CODE = 2;
  private static final int SETTINGS_REQUEST_CODE = 3;
  /**
   * A single-entry array whose index 0 is used throughout; the guide dialog loop also reads
   * permissions[i] for each i below PERMISSION_ITEMS.length - 1, so each such index needs an entry
   * here.
   */
  private final String[] permissions = {Manifest.permission.RECORD_AUDIO};
  /**
   * Delay in milliseconds before onActivityResult reshows the record menu; it stays 0 until the
   * guide dialog is built, which raises it to 50.
   */
  private int delayMillis = 0;
  /**
   * Last value stored by refreshMicPermission, which is true when the system would show no
   * permission rationale.
   */
  private boolean micPermissionGranted;

  /**
   * Adds one row to the dialog through PermissionGuideDialog, wires its click, and shows the
   * switch icon tagged with the permission and drawn on or off from a live
   * hasRecordAudioPermission check.
   */
  private void bindPermissionItem(LinearLayout permissionItems,
      int[] items, String permission,
      View.OnClickListener listener) {
    final View item = new PermissionGuideDialog().addPermissionItem(permissionItems, items, true);
    item.setOnClickListener(listener);

    ImageView toggleView = item.findViewById(ResourceHelper2.getId("m4399_record_id_micro_switch"));
    toggleView.setVisibility(View.VISIBLE);
    toggleView.setTag(permission);
    toggleView.setBackgroundResource(ResourceHelper2.getDrawableRes(
        hasRecordAudioPermission(getActivity())
            ? "m4399_record_set_voice_switch_on" : "m4399_record_sett_voice_switch_off"));

  }

  /**
   * Stores and returns the negation of shouldShowRequestPermissionRationale, so a denial leads to
   * the guide dialog only when this was true at checkPermissions time and is still true
   * afterwards.
   */
  private boolean refreshMicPermission(Activity activity) {
    return micPermissionGranted = !ActivityCompat.shouldShowRequestPermissionRationale(activity,
        permissions[0]);
  }

  private void showPermissionDialog(final Activity activity) {
    // A usable microphone skips the dialog and goes straight to the screen-capture prompt.
    if (hasRecordAudioPermission(activity)) {
      requestScreenCapture(activity);
    } else {
      new ActionDialog(activity,
          new BaseDialog.DialogBuilder().setTitleRes(ResourceHelper2.getStringRes("m4399_record_permission_open_title"))
              .setWidth(ResourceHelper2.getDimenRes("m4399_ope_dialog_width_304"))
              .setContentLayout(ResourceHelper2.getLayoutRes("m4399_record_permission_set_dialog"))) {
        @Override
        protected void initData() {
          // Menu posts made later in onActivityResult wait 50 ms once this dialog has been set up.
          delayMillis = 50;
          LinearLayout permissionItems = findViewById(ResourceHelper2.getId("m4399_record_permission_item"));
          for (int i = 0; i < PermissionGuideDialog.PERMISSION_ITEMS.length - 1; i++) {
            bindPermissionItem(permissionItems, PermissionGuideDialog.PERMISSION_ITEMS[i],
                permissions[i], new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    // The settings screen returns through onActivityResult with
                    // SETTINGS_REQUEST_CODE, which rechecks the permission and reopens this dialog
                    // while it is still denied.
                    startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                  }
                });
          }
          setInvisible(ResourceHelper2.getId("m4399_record_set_margin"), true);
          setOnClick(ResourceHelper2.getId("m4399_ope_id_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Closing abandons recording: the dialog and host activity go away and the menu is
              // shown on the SDK's current activity.
              dismiss();
              activity.finish();
              RecordMenu.showMenu(SdkCore.getInstance().getActivity());
            }
          });
        }
      }.show();
    }
  }

  /**
   * Uses the runtime permission state from Android M onward, except on the blackshark brand, and
   * otherwise probes the microphone directly; any exception is reported as no permission.
   */
  private boolean hasRecordAudioPermission(Activity activity) {
    try {
      if (DeviceInfo.sdkInt >= Build.VERSION_CODES.M && !Build.BRAND.equalsIgnoreCase("blackshark")) {
        return ContextCompat.checkSelfPermission(activity, permissions[0])
            == PackageManager.PERMISSION_GRANTED;
      } else {
        // Probe the microphone by trying to start a recording
        int minBuffer = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT);
        // 44.1 kHz stereo 16-bit with the minimum buffer; a constructor failure lands in the outer
        // catch and returns false.
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
            AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
            minBuffer);
        boolean hasPermission = false;
        try {
          audioRecord.startRecording();
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
        // The recording state is the signal: a start that was refused leaves the recorder not
        // recording.
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
          hasPermission = true;
        }

        try {
          audioRecord.stop();
        } catch (IllegalStateException e) {
          e.printStackTrace();
        }
        // Released on every probe result so the microphone is free again for the real recorder.
        audioRecord.release();
        return hasPermission;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  private void requestScreenCapture(Activity activity) {
    MediaProjectionManager projectManager =
        (MediaProjectionManager)activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    // The user's answer returns through onActivityResult with PROJECTION_REQUEST_CODE, and its
    // data intent is what RecordService.start receives.
    startActivityForResult(projectManager.createScreenCaptureIntent(), PROJECTION_REQUEST_CODE);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // No view is created; the fragment only drives prompts, dialogs and their results.
    return null;
  }

  @Override
  protected void initViews() {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    checkPermissions(getActivity());
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Activity activity = getActivity();
    if (activity == null) return;
    // Coming back from settings with the permission still missing shows the guide again without
    // finishing the activity.
    if (requestCode == SETTINGS_REQUEST_CODE && ContextCompat.checkSelfPermission(getActivity(),
        permissions[0]) != PackageManager.PERMISSION_GRANTED) {
      showPermissionDialog(activity);
    } else {
      // Only an accepted capture prompt starts recording; a cancelled prompt, or a return from
      // settings with the permission granted, falls through to reshowing the menu.
      if (resultCode == Activity.RESULT_OK && requestCode == PROJECTION_REQUEST_CODE) {
        RecordService.start(activity, resultCode, data);
      } else {
        // The menu is posted only while the floating suspension control is not showing.
        if (!SuspensionController.getInstance().isShowing()) {
          RecordContainer.getInstance()
              .postDelayed(new Runnable() {
                @Override
                public void run() {
                  RecordMenu.showMenu(SdkCore.getInstance().getActivity());
                }
              }, delayMillis);
        }
      }
      activity.finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    if (requestCode != PERMISSION_REQUEST_CODE) return;
    Activity activity = getActivity();
    if (activity == null) return;

    // An empty result array, as from a cancelled request, counts as not granted.
    boolean granted = grantResults.length > 0;
    for (int grantResult : grantResults) {
      if (grantResult != PackageManager.PERMISSION_GRANTED) {
        granted = false;
        break;
      }
    }
    // A runtime grant is also confirmed with hasRecordAudioPermission, which probes the microphone
    // on the older or blackshark path.
    if (granted && hasRecordAudioPermission(activity)) {
      requestScreenCapture(activity);
    } else {
      if (micPermissionGranted && refreshMicPermission(activity)) {
        showPermissionDialog(activity);
      } else {
        activity.finish();
        RecordMenu.showMenu(SdkCore.getInstance().getActivity());
      }
    }
  }

  @Override
  protected int getLayoutId() {
    return 0;
  }

  private void checkPermissions(Activity activity) {
    // A finishing or dead activity gets no prompt at all.
    if (AppCheck.isActivityAlive(activity)) {
      if (hasRecordAudioPermission(activity)) {
        requestScreenCapture(activity);
      } else {
        requestPermissions(this.permissions, PERMISSION_REQUEST_CODE);
      }

      // Runs right after the asynchronous request is issued, so it records the rationale state
      // from before the user answers.
      refreshMicPermission(activity);
    }
  }

  @Override
  public void onExit() {
    super.onExit();
    if(getActivity()==null){
      return;
    }
    // With the display at 270° rotation, the exit uses left-slide animations.
    if (getActivity().getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_270) {
      getActivity()
          .overridePendingTransition(
              ResourceHelper2.getAnimRes("m4399_ope_support_slide_in_left"),
              ResourceHelper2.getAnimRes("m4399_ope_support_slide_out_left"));
    }
  }
}
