/*
 * Alerts come first from AlertStore and then from pages that MyIntentService answers with a
 * GET_ALERTS broadcast. The page, loading and hasMore fields form the state shared by the scroll
 * listener and the receiver. A page is requested only when the previous answer has arrived and
 * more pages may exist. Read state is written back to the store so it survives the next load.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.adapters.AlertsAdapter;
import com.tortedex.beqbe.controllers.AlertStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeMenuType;
import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.services.MyIntentService;

/**
 * The user's alerts, newest first: the stored ones at once, then page 1 from the service, and the
 * next page each time the list is scrolled to its end. Tapping an alert marks it read and opens
 * its cube.
 */
public class AlertsActivity extends ProgressDialogActivity implements NoticeDialog.NoticeDialogListener,
        CubeMenuHost, AlertsAdapter.OnAlertClickListener {

    /**
     * A single list shared with the adapter and changed in place, so notifyDataSetChanged shows
     * every change.
     */
    private final Alerts alerts = new Alerts();
    private AlertsAdapter adapter;
    private TextView emptyText;
    private CubeMenuController menuController;
    /** The page last asked for; a result for page 1 replaces the list, later pages append. */
    private int page = 1;
    /**
     * Set while a request is out, so one scroll cannot queue a second page.
     */
    private boolean loading;
    private boolean hasMore = true;

    private final BroadcastReceiver alertsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any answer, error or not, ends the wait; on an error the list stays as it was.
            dismissProgress();
            loading = false;
            if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                Toast.makeText(context, R.string.error_cargar_alertas, Toast.LENGTH_SHORT).show();
                return;
            }
            Alerts received = (Alerts) intent.getSerializableExtra("alerts");
            // A missing or empty page means no more pages, so scrolling stops asking.
            if (received == null || received.isEmpty())
                hasMore = false;
            // Example: stored alerts shown at start are replaced by page 1, and page 2 is then
            // appended after them.
            if (page == 1)
                alerts.clear();
            if (received != null)
                alerts.addAll(received);
            showAlerts();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);

        ToolbarHelper toolbar = new ToolbarHelper(this, findViewById(R.id.action_bar));
        toolbar.setTitle(R.string.menu_alertas);

        emptyText = findViewById(R.id.noAlertsTxt);
        RecyclerView list = findViewById(R.id.alerts_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AlertsAdapter(alerts, this);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires only on downward scrolls once the list cannot move further down. Example:
                // with page 1 shown, reaching the bottom asks for page 2.
                if (dy > 0 && !recyclerView.canScrollVertically(1) && !loading && hasMore) {
                    loading = true;
                    page++;
                    MyIntentService.startGetAlerts(AlertsActivity.this, page);
                }
            }
        });

        menuController = new CubeMenuController(this, (ViewGroup) list.getParent(), CubeMenuType.HOME);

        Alerts stored = AlertStore.getInstance(this).getAlerts();
        if (stored != null)
            alerts.addAll(stored);
        showAlerts();
        // The spinner shows only when there are no stored alerts to display meanwhile.
        if (alerts.isEmpty())
            showProgress(getString(R.string.loading));
        // Set before the first request so a scroll cannot ask for page 2 before page 1 arrives.
        loading = true;
        MyIntentService.startGetAlerts(this, page);
    }

    private void showAlerts() {
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(alerts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAlertClick(Alert alert) {
        // Only an unread alert is written back to the store and redrawn.
        if (alert.unread) {
            alert.unread = false;
            AlertStore.getInstance(this).updateAlert(alert);
            adapter.notifyDataSetChanged();
        }
        // An alert with no attached cube is only marked read.
        if (alert.attached_qube != null) {
            Intent intent = new Intent(this, CubeActivityWebView.class);
            intent.putExtra("com.tortedex.beqbe.CUBE_ID", alert.attached_qube.id);
            startActivity(intent);
        }
    }

    @Override
    public void onOk() {
        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    public CubeMenuController getMenuController() {
        return menuController;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so an answer sent while paused is not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(alertsReceiver,
                new IntentFilter("com.tortedex.beqbe.services.action.GET_ALERTS"));
        menuController.onResume();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alertsReceiver);
        menuController.onPause();
        super.onPause();
    }
}
