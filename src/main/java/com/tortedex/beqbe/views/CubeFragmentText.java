/*
 * Collects a title and a body text and hands them to the host activity, which must implement
 * CubeTextListener or attaching fails. Views are bound in onCreateView and released in
 * onDestroyView through the ButterKnife binding. The save button sends the title and the body,
 * with line breaks turned into "<br>", to the listener and then clears both fields. The cancel
 * button asks the host to close. Inside AddIngredientActivity the footer is collapsed.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.CloseListener;

public class CubeFragmentText extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so click handlers must check it for null.
     */
    private CubeTextListener listener;

    @BindView(R.id.ingTextTitle) TextView ingTitle;
    @BindView(R.id.ingTextCont) TextView ingText;
    @BindView(R.id.footer_parent) LinearLayout footerParent;
    private Unbinder unbinder;

    public static CubeFragmentText newInstance(String param1, String param2) {
        CubeFragmentText fragment = new CubeFragmentText();
        Bundle args = new Bundle();
        args.putString( "param1", param1 );
        args.putString( "param2", param2 );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public void onAttach( Context context) {
        super.onAttach( context );
        // Fails as soon as the fragment is attached, so the cast below cannot fail later.
        if ( ! ( context instanceof CubeFragmentText.CubeTextListener)) {
            throw new RuntimeException( context.toString() + " must implement " +
                                                "OnFragmentInteractionListener" );
        }
        listener = (CubeFragmentText.CubeTextListener) context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        if ( getArguments() != null) {
            getArguments().getString( "param1" );
            getArguments().getString( "param2" );
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_cube_fragment_text, container, false );
        unbinder = ButterKnife.bind( this, view );

        // Zeroing the height collapses the footer. Editing the params object in place takes effect
        // because the view has not been laid out yet.
        if ( getActivity() instanceof AddIngredientActivity) {
            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) footerParent.getLayoutParams();
            layoutParams.height = 0;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields and removes the click listeners. A second call throws
        // IllegalStateException.
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @OnClick public void closeActivity() {
        if ( listener != null) {
            listener.onCloseRequested();
        }
    }

    @OnClick public void createIngText() {
        // An empty body saves nothing and leaves both fields untouched. An empty title is still
        // accepted.
        if ( TextUtils.isEmpty( ingText.getText())) {
            return;
        }
        if ( listener != null) {
            // Example: "eggs\nflour" is sent as "eggs<br>flour".
            String contents = ingText.getText().toString().replace( "\n", "<br>" );
            String title = ingTitle.getText().toString();
            listener.onTextSaved( title, contents );
        }

        // Both fields are cleared whenever the body was non-empty, even if no listener is
        // attached.
        ingText.setText( "" );
        ingTitle.setText( "" );
    }

    /**
     * onCloseRequested comes from CloseListener and is what the cancel button triggers.
     */
    public interface CubeTextListener extends CloseListener {
        /**
         * Receives the raw title and the body with "<br>" in place of each newline.
         */
        void onTextSaved( String title, String contents);
    }
}
