/*
 * Turns an incoming link into the matching cube or user profile screen. onCreate takes the URI's
 * path segments, starts a lookup by slug through MyIntentService and builds a receiver, which
 * onResume registers and onPause unregisters for the GET_CUBE_BYSLUG and GET_PROFILE_BYSLUG
 * actions. On a result the receiver dismisses the progress dialog. It then shows an error toast,
 * or it opens the cube or profile activity and finishes this one.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.List;

public class DeepLinksActivity extends ProgressDialogActivity {

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The progress dialog goes up at once, so each early exit below dismisses it before
        // finishing.
        showProgress("");
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null) {
            dismissProgress();
            finish();
            return;
        }
        List<String> params = data.getPathSegments();
        if (params.size() == 0) {
            dismissProgress();
            finish();
            return;
        }
        String sourceApp = params.get(0);
        // "p/<slug>" opens a profile, any other first segment is a cube slug
        if ("p".equals(sourceApp) && params.size() > 1) {
            MyIntentService.startActionGetProfileBySlug(this, data.getPathSegments().get(1));
        }
        else
            MyIntentService.startActionGetCubeBySlug(this, sourceApp);
        // The receiver lives in a field so that onResume can register it and onPause can
        // unregister it. It must be assigned here, before the first onResume.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgress();

                if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error) {
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();
                    } else {
                        Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        // A missing cube without the error flag returns with the progress
                        // dismissed and the activity still open.
                        if (cube == null)
                            return;
                        Intent cubeIntent = new Intent(DeepLinksActivity.this, CubeActivityWebView.class);
                        cubeIntent.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                        cubeIntent.putExtra("com.tortedex.beqbe.CUBE", cube);
                        DeepLinksActivity.this.startActivity(cubeIntent);
                        DeepLinksActivity.this.finish();
                    }
                }
                else if ("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    } else {
                        final int userId = intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0);
                        // A user id of 0 means none was sent, and the activity stays open.
                        if (userId == 0)
                            return;

                        SharedPreferences preferences = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
                        // A link is treated as the viewer's own profile only when its id matches
                        // the stored USER_ID. For example, a link id of 42 with 42 stored opens
                        // ProfileActivityMain with IS_MINE true, while 7 stored opens
                        // OtherProfileActivity with USER_ID 42. If nothing is stored the default
                        // is 0, so a non-zero link id is never treated as the viewer's own.
                        int currentUserId = preferences.getInt("com.tortedex.beqbe.USER_ID", 0);
                        boolean isMine = userId == currentUserId;

                        Intent profileIntent;
                        if (!isMine) {
                            profileIntent = new Intent(DeepLinksActivity.this, OtherProfileActivity.class);
                            profileIntent.putExtra("com.tortedex.beqbe.USER_ID", userId);
                        } else {
                            profileIntent = new Intent(DeepLinksActivity.this, ProfileActivityMain.class);
                        }
                        profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", isMine);
                        DeepLinksActivity.this.startActivity(profileIntent);
                        DeepLinksActivity.this.finish();
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        // Each onPause unregisters the receiver that the matching onResume registered, so a paused
        // activity gets no results.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also dismisses the dialog, which covers leaving the screen while a lookup is
        // still pending.
        dismissProgress();
    }
}
