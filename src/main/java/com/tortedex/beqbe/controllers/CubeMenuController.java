package com.tortedex.beqbe.controllers;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.tortedex.beqbe.dialogs.NoticeDialog;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.ItemMoveListener;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.ui.JoystickTouchListener;
import com.tortedex.beqbe.utils.MediaTypes;
import com.tortedex.beqbe.utils.MediaUtils;
import com.tortedex.beqbe.views.AlertsActivity;
import com.tortedex.beqbe.views.CategoriesActivity;
import com.tortedex.beqbe.views.ConversationsActivity;
import com.tortedex.beqbe.views.ProfileActivityMain;
import com.tortedex.beqbe.views.ProfileBaseActivity;
import com.tortedex.beqbe.views.ProgressDialogActivity;
import com.tortedex.beqbe.views.SearchActivity;

/**
 * Floating cube menu added to the given ViewGroup. Drags on the closed button arrive through
 * ItemMoveListener, and its position and drag bounds persist in the "JOYSTICK_POS" preferences.
 */
public class CubeMenuController implements ItemMoveListener {

    public interface OnMenuActionListener {
        void onMenuActionSelected(int actionId);
    }

    private final ProgressDialogActivity activity;
    private FrameLayout rootLayout;
    private OnMenuActionListener actionListener;

    private CubeMenuType menuType;

    @BindView(R.id.buttons_parent_rel) RelativeLayout relLay;
    @Nullable @BindView(R.id.messages_badge) TextView msgsBadge;
    @BindView(R.id.alerts_badge) TextView alertsBadge;
    @BindView(R.id.external_badge) TextView externalBadge;
    @BindView(R.id.open_joystick) AppCompatImageView openJoystick;
    @BindView(R.id.closed_joystick) AppCompatImageButton closedJoystick;

    /**
     * -777777 marks a position as unset: setOpen applies no margins while either coordinate is
     * unset, and savePosition never writes one.
     */
    private int cubeTop = -777777;
    private int cubeLeft = -777777;
    private int savedTop = -777777;
    private int savedLeft = -777777;
    private boolean menuOpen = false;

    /**
     * Drag bounds stay 0 until setupJoystickLayout or restoreSavedPosition fills them; until then
     * onItemMoved pins the cube at margins 0, 0.
     */
    private int maxTop = 0;
    private int minTop = 0;
    private int maxLeft = 0;
    private int minLeft = 0;

    public final int screenWidth;
    public final int screenHeight;


    @SuppressLint("ClickableViewAccessibility")
    public CubeMenuController(ProgressDialogActivity activity, ViewGroup viewGroup, CubeMenuType menuType) {
        // Inflated without attaching, so it is added explicitly below and bound from this root.
        View view =
                activity.getLayoutInflater().inflate(R.layout.element_joystick_no_messages, viewGroup, false);
        rootLayout = view.findViewById(R.id.relParentCube);
        this.menuType = menuType;
        viewGroup.addView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setElevation(MediaUtils.dpToPx(8.0));
        } else {
            ViewCompat.setElevation(rootLayout, MediaUtils.dpToPx(8.0));
        }
        // Views must be bound and the activity set before refreshJoystickIcon, which uses both.
        ButterKnife.bind(this, view);
        this.activity = activity;
        refreshJoystickIcon();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // The action bar height is subtracted; every bottom limit below derives from this value.
        screenHeight = size.y - MediaUtils.getActionBarHeight(activity);
        // Only the closed button is draggable; its moves shift relLay, whose layout params must be
        // FrameLayout.LayoutParams.
        closedJoystick.setOnTouchListener(new JoystickTouchListener(this, relLay));
        // Bounds need measured sizes, so they are computed after the first layout pass.
        setupJoystickLayout();
        setMenuButtonsVisibility(openJoystick.getVisibility());
        MyIntentService.startGetAlerts(this.activity, 1);
        MyIntentService.startGetConversations(this.activity, 1);
        // The menu always starts closed.
        setOpen(false);
    }

    private void hideExternalBadge() {
        if (externalBadge != null) externalBadge.setVisibility(View.GONE);
    }

    /**
     * A login needs a nonzero user id and a non-empty token; with message true a notice dialog is
     * shown when either is missing.
     */
    private boolean requireLogin(boolean message) {
        SharedPreferences pref =
                activity.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = pref.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = pref.getString("auth_token", null);
        if (userId == 0 || TextUtils.isEmpty(token)) {
            if (message) {
                NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg)
                        .show(activity.getSupportFragmentManager(), "log in");
            }
            return false;
        }
        return true;
    }

    private void openProfile() {
        Intent intentProfile = new Intent(activity, ProfileActivityMain.class);
        intentProfile.putExtra("com.tortedex.beqbe.IS_MINE", true);
        // Inside a profile screen, an existing instance is brought forward instead of stacking
        // another.
        if (activity instanceof ProfileBaseActivity) intentProfile.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intentProfile);
    }

    private void setupJoystickLayout() {
        relLay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Removed on the first call, so the bounds are computed once per controller.
                relLay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Recompute the drag bounds when missing, outdated or measured for another size
                SharedPreferences pref = activity.getSharedPreferences("JOYSTICK_POS", Context.MODE_PRIVATE);
                if (pref.getInt("min_top", -777) == -777
                        || pref.getInt("min_left", -777) == -777
                        || pref.getInt("joystick_version", 0) < 2
                        || pref.getInt("joystick_width", -1) != relLay.getMeasuredWidth()) {
                    int joystickHeight = relLay.getMeasuredHeight();
                    int joystickWidth = relLay.getMeasuredWidth();
                    // Example: screen 1080x1800, cube 300x300, 30 dp = 90 px gives maxTop 1650,
                    // minTop -90, minLeft -60, maxLeft 840; at most half the cube leaves the
                    // bottom, and half minus 30 dp either side.
                    maxTop = screenHeight - joystickHeight / 2;
                    minTop = MediaUtils.dpToPx(-30.0);
                    minLeft = -1 * (joystickWidth / 2) + MediaUtils.dpToPx(30.0);
                    maxLeft = screenWidth - (joystickWidth / 2) - MediaUtils.dpToPx(30.0);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putInt("min_top", minTop);
                    edit.putInt("max_top", maxTop);
                    edit.putInt("min_left", minLeft);
                    edit.putInt("max_left", maxLeft);
                    // Default position: bottom-right corner, fully on screen.
                    edit.putInt("orig_top", screenHeight - joystickHeight);
                    edit.putInt("orig_left", screenWidth - joystickWidth);
                    edit.putInt("joystick_height", joystickHeight);
                    edit.putInt("joystick_width", joystickWidth);
                    // Values stored under a lower version are recomputed.
                    edit.putInt("joystick_version", 2);
                    edit.apply();
                    // The saved position is applied here only when the bounds were just
                    // recomputed.
                    restoreSavedPosition();
                }
            }
        });
    }

    private void refreshJoystickIcon() {
        // Set joystick image
        Drawable logo = ContextCompat.getDrawable(activity, menuType.getJoystickResource());
        openJoystick.setImageDrawable(logo);
    }

    /**
     * The closed cube shows unread alerts plus unread conversations as one number.
     */
    private void updateBadges() {
        int alertsCount = AlertStore.getInstance(activity).getUnreadCount();
        int messagesCount = ConversationStore.getInstance(activity).countUnread(activity);
        int messages = alertsCount + messagesCount;
        if (externalBadge != null)
            if (messages > 0) {
                externalBadge.setText(String.valueOf(messages));
                externalBadge.setVisibility(View.VISIBLE);
            } else {
                externalBadge.setVisibility(View.GONE);
            }
    }

    private void setMenuButtonsVisibility(int visibility) {
        // Set menu views visibility
        rootLayout.findViewById(R.id.btn_alerts).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_search).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_profile).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_back).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_top).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_left).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_agenda).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_categories).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_close).setVisibility(visibility);
        // The messages button may be absent from the layout, matching the nullable badge and the
        // optional click binding.
        if (rootLayout.findViewById(R.id.btn_msgs) != null)
            rootLayout.findViewById(R.id.btn_msgs).setVisibility(visibility);
    }

    @OnClick(R.id.closed_joystick)
    void onBtnOpenCLicked() {
        setOpen(true);
    }

    @OnClick(R.id.btn_close)
    void onBtnCloseCLicked() {
        // Ignored while the menu is closed; most handlers below use the same guard.
        if (openJoystick.getVisibility() != View.VISIBLE) return;
        setOpen(false);
        if (actionListener != null) actionListener.onMenuActionSelected(R.id.btn_close);
    }

    @OnClick(R.id.btn_agenda)
    void onBtnAgendaCLicked() {
        // Inside CategoriesActivity with a listener the action is delegated; otherwise a new
        // CategoriesActivity starts. Unlike most buttons, there is no open-menu check.
        if ((activity instanceof CategoriesActivity) && actionListener != null)
            actionListener.onMenuActionSelected(R.id.btn_agenda);
        else {
            Intent intent = new Intent(activity, CategoriesActivity.class);
            intent.setAction("com.tortedex.beqbe.services.action.GET_AGENDA");
            activity.startActivity(intent);
        }
    }

    @OnClick(R.id.btn_top)
    void onBtnTopCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) return;
        // Not forwarded for search, home and the two no-user types.
        if (menuType != CubeMenuType.SEARCH && menuType != CubeMenuType.HOME
                && menuType != CubeMenuType.OTHER_CUBE_NO_USER && menuType != CubeMenuType.OTHER_PROFILE_NO_USER)
            if (actionListener != null) actionListener.onMenuActionSelected(R.id.btn_top);
    }

    @OnClick(R.id.btn_categories)
    void onBtnCategoriesCLicked() {
        if ((activity instanceof CategoriesActivity) && actionListener != null)
            actionListener.onMenuActionSelected(R.id.btn_categories);
        else {
            Category category = CategoryStore.getInstance(activity).getCategory(MediaTypes.getGroupCategoryId());
            Intent intent = new Intent(activity, CategoriesActivity.class);
            intent.putExtra("com.tortedex.beqbe.CATEGORY", category);
            activity.startActivity(intent);
        }
    }

    @OnClick(R.id.btn_profile)
    void onBtnProfileCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) return;
        // Profile opens only outside the user's own profile and when logged in; the listener hears
        // the click either way.
        if (menuType != CubeMenuType.USER_PROFILE && requireLogin(true)) openProfile();
        if (actionListener != null) actionListener.onMenuActionSelected(R.id.btn_profile);
    }

    @OnClick(R.id.btn_search)
    void onBtnSearchCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) return;
        if (menuType != CubeMenuType.SEARCH) {
            Intent search = new Intent(activity, SearchActivity.class);
            activity.startActivity(search);
            // The listener is told only when search was actually started.
            if (actionListener != null) actionListener.onMenuActionSelected(R.id.btn_search);
        }
    }

    @OnClick(R.id.btn_back)
    void onBtnBackCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) return;
        // The listener runs before the back press, while this activity is still current.
        if (actionListener != null) actionListener.onMenuActionSelected(R.id.btn_back);
        activity.onBackPressed();
    }

    @OnClick(R.id.btn_alerts)
    void startActivityAlerts() {
        if (openJoystick.getVisibility() != View.VISIBLE) return;
        if (requireLogin(true)) {
            Intent intent = new Intent(activity, AlertsActivity.class);
            if (activity instanceof AlertsActivity) intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
        if (actionListener != null) actionListener.onMenuActionSelected(R.id.btn_alerts);
    }

    @Optional @OnClick(R.id.btn_msgs)
    void startActivityConvs() {
        if (openJoystick.getVisibility() != View.VISIBLE) return;
        if (requireLogin(true)) {
            Intent intent = new Intent(activity, ConversationsActivity.class);
            if (activity instanceof ConversationsActivity) intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
        if (actionListener != null) actionListener.onMenuActionSelected(R.id.btn_msgs);
    }

    @OnClick(R.id.btn_left)
    void onBtnLeftCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) return;
        if (actionListener != null) actionListener.onMenuActionSelected(R.id.btn_left);
    }

    /**
     * Clamps each axis into the drag bounds and moves the cube; nothing is stored until
     * savePosition.
     */
    @Override public void onItemMoved(int top, int left) {
        Log.d("CubeNewLay top: ", "" + top);
        Log.d("CubeNewLay left: ", "" + left);
        if (top < minTop) cubeTop = minTop;
        else if (top > maxTop) cubeTop = maxTop;
        else cubeTop = top;
        if (left < minLeft) cubeLeft = minLeft;
        else if (left > maxLeft) cubeLeft = maxLeft;
        else cubeLeft = left;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) relLay.getLayoutParams();
        layoutParams.leftMargin = cubeLeft;
        layoutParams.topMargin = cubeTop;
        relLay.setLayoutParams(layoutParams);
    }

    /**
     * JoystickTouchListener calls this only after a touch that stayed within its tap threshold, so
     * a tap toggles the menu.
     */
    @Override public void onTapped() {
        setOpen(!menuOpen);
    }

    public void restoreSavedPosition() {
        SharedPreferences pref = activity.getSharedPreferences("JOYSTICK_POS", Context.MODE_PRIVATE);

        // Bounds load only when both minimums are stored; otherwise the current fields stay.
        if (pref.getInt("min_top", -777) != -777 && pref.getInt("min_left", -777) != -777) {
            minTop = pref.getInt("min_top", -777);
            maxTop = pref.getInt("max_top", -777);
            minLeft = pref.getInt("min_left", -777);
            maxLeft = pref.getInt("max_left", -777);
        }
        // With no saved top, orig_top is used, or minTop if that is missing; a saved value is
        // clamped to the current bounds.
        if (pref.getInt("cube_top", -777777) == -777777)
            cubeTop = pref.getInt("orig_top", minTop);
        else if (pref.getInt("cube_top", -777777) < minTop)
            cubeTop = minTop;
        else if (pref.getInt("cube_top", -777777) > maxTop)
            cubeTop = maxTop;
        else cubeTop = pref.getInt("cube_top", -777777);
        if (pref.getInt("cube_left", -777777) == -777777)
            cubeLeft = pref.getInt("orig_left", minLeft);
        else if (pref.getInt("cube_left", -777777) < minLeft)
            cubeLeft = minLeft;
        else if (pref.getInt("cube_left", -777777) > maxLeft)
            cubeLeft = maxLeft;
        else cubeLeft = pref.getInt("cube_left", -777777);
        FrameLayout.LayoutParams rlParams = (FrameLayout.LayoutParams) relLay.getLayoutParams();
        rlParams.topMargin = cubeTop;
        rlParams.leftMargin = cubeLeft;
        relLay.setLayoutParams(rlParams);
    }

    public void hideMenu() {
        relLay.setVisibility(View.INVISIBLE);
    }

    public void showMenu() {
        relLay.setVisibility(View.VISIBLE);
    }

    /**
     * Host lifecycle: the same steps the other hosts take by hand in onResume/onPause.
     */
    public void onResume() {
        restoreSavedPosition();
    }

    public void onPause() {
        savePosition();
        setOpen(false);
    }

    /**
     * With animation on, opening and closing the menu animate its buttons in and out.
     */
    public void setAnimated(boolean animated) {
        relLay.setLayoutTransition(animated ? new LayoutTransition() : null);
    }

    public void setMenuType(CubeMenuType menuType) {
        this.menuType = menuType;
        refreshJoystickIcon();
    }

    public void setMenuActionListener(OnMenuActionListener listener) {
        actionListener = listener;
    }

    /**
     * Opening pulls the cube back on screen. Example: screenHeight 1800, stored height 300, bottom
     * at 1900 gives top 1500.
     */
    public void setOpen(boolean open) {
        menuOpen = open;

        int newTop;
        int newLeft;
        int toVisible;
        int toGone;
        if (open) {
            int relBottom = relLay.getBottom();
            int relRight = relLay.getRight();
            int relTop = relLay.getTop();
            int relLeft = relLay.getLeft();
            // Keep the opened menu inside the screen
            SharedPreferences pref = activity.getSharedPreferences("JOYSTICK_POS", Context.MODE_PRIVATE);
            // Only the bottom and right corrections are written back to cubeTop and cubeLeft; the
            // 0 clamp lasts until the menu closes.
            if (relTop <= 0) newTop = 0;
            else if (relBottom >= screenHeight) {
                if (pref.getInt("joystick_height", 0) > 0)
                    newTop = screenHeight - pref.getInt("joystick_height", 0);
                else if (relLay.getMeasuredHeight() > 0)
                    newTop = screenHeight - relLay.getMeasuredHeight();
                else newTop = cubeTop;
                cubeTop = newTop;
            } else newTop = cubeTop;
            if (relLeft <= 0) newLeft = 0;
            else if (relRight >= screenWidth) {
                if (pref.getInt("joystick_width", 0) > 0)
                    newLeft = screenWidth - pref.getInt("joystick_width", 0);
                else if (relLay.getMeasuredHeight() > 0)
                    newLeft = screenWidth - relLay.getMeasuredWidth();
                else newLeft = cubeLeft;
                cubeLeft = newLeft;
            } else newLeft = cubeLeft;

            // Show separate unread counts on the opened menu
            if (requireLogin(false)) {
                int alerts = AlertStore.getInstance(activity).getUnreadCount();
                if (alerts > 0) {
                    alertsBadge.setText(String.valueOf(alerts));
                    alertsBadge.setVisibility(View.VISIBLE);
                } else alertsBadge.setVisibility(View.GONE);
                int convs = ConversationStore.getInstance(activity).countUnread(activity);
                if (convs > 0 && msgsBadge != null) {
                    msgsBadge.setText(String.valueOf(convs));
                    msgsBadge.setVisibility(View.VISIBLE);
                } else if (msgsBadge != null) msgsBadge.setVisibility(View.GONE);
                hideExternalBadge();
            }
            toVisible = View.VISIBLE;
            toGone = View.GONE;
        } else {
            newTop = cubeTop;
            newLeft = cubeLeft;
            // The closed cube shows only the combined badge
            if (msgsBadge != null) msgsBadge.setVisibility(View.GONE);
            alertsBadge.setVisibility(View.GONE);
            updateBadges();
            toVisible = View.GONE;
            toGone = View.VISIBLE;
        }
        // Margins change only once both coordinates are known.
        if (newLeft != -777777 && newTop != -777777) {
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) relLay.getLayoutParams();
            layoutParams.topMargin = newTop;
            layoutParams.leftMargin = newLeft;
            relLay.setLayoutParams(layoutParams);
        }
        openJoystick.setVisibility(toVisible);
        closedJoystick.setVisibility(toGone);
        // Menu buttons follow the open image, so they appear only when open.
        setMenuButtonsVisibility(openJoystick.getVisibility());
    }

    public void savePosition() {
        // Skips the write when nothing moved since the last save; since both start at -777777, an
        // unset position is never stored. apply() writes asynchronously.
        if (savedLeft == cubeLeft && savedTop == cubeTop) return;
        savedLeft = cubeLeft;
        savedTop = cubeTop;
        SharedPreferences pref = activity.getSharedPreferences("JOYSTICK_POS", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("cube_top", cubeTop);
        edit.putInt("cube_left", cubeLeft);
        edit.apply();
    }
}
