/*
 * Edits a text ingredient. The title and HTML content from newInstance are shown in two edit
 * fields, with the content rendered from HTML and its links made clickable. On save, line breaks
 * in the content are turned into <br> tags before the host receives it. The host activity must
 * implement OnIngredientTextEdited, whose inherited callbacks handle cancel, back and delete.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.listeners.IngredientEditListener;

public class EditIngredientTextFragment extends Fragment {
    @BindView(R.id.ingContentEdit)
    EditText ingContent;
    @BindView(R.id.ingTitleEdit)
    EditText ingTitle;
    /**
     * Set in onCreateView and used in onDestroyView to release the bound views.
     */
    private Unbinder mUnbinder;
    /**
     * Argument values read in onCreate and shown only when non-empty.
     */
    private String mTitle;
    private String mContent;
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnIngredientTextEdited mListener;

    public EditIngredientTextFragment() {
    }

    public static EditIngredientTextFragment newInstance(String title, String content) {
        EditIngredientTextFragment fragment = new EditIngredientTextFragment();
        Bundle args = new Bundle();
        args.putString("ing_title", title);
        args.putString("ing_content", content);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnIngredientTextEdited) {
            mListener = (OnIngredientTextEdited) context;
        } else {
            // A host without the callback interface fails at attach time.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString("ing_title");
            mContent = getArguments().getString("ing_content");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_ingredient_text, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        if (!TextUtils.isEmpty(mContent)) {
            // The Html.fromHtml overload that takes flags exists from API 24.
            // FROM_HTML_MODE_LEGACY matches the one-argument form used on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ingContent.setText(Html.fromHtml(mContent, Html.FROM_HTML_MODE_LEGACY));
            } else {
                ingContent.setText(Html.fromHtml(mContent));
            }
            // Makes links in the rendered HTML respond to taps inside the edit field.
            ingContent.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (!TextUtils.isEmpty(mTitle)) {
            ingTitle.setText(mTitle);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUnbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Uses whichever view has focus in the activity, not only these two fields, to close the
        // keyboard before pausing.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @OnClick
    void cancelEdit() {
        if (mListener != null) {
            mListener.onCancelEdit();
        }
    }

    @OnClick
    void delIngredient() {
        mListener.onDeleteIngredient();
    }

    @OnClick
    void goBack() {
        if (mListener != null) {
            mListener.onGoBack();
        }
    }

    @OnClick
    void updateIngText() {
        // Empty content saves nothing and the host is not called; an empty title is still allowed.
        if (TextUtils.isEmpty(ingContent.getText())) {
            return;
        }

        if (mListener != null) {
            // Only newlines are converted, so "a\nb" is sent as "a<br>b". toString keeps just the
            // characters, so styling from the rendered HTML, such as bold, is not carried back
            // into the saved string.
            String contenido = ingContent.getText().toString().replace("\n", "<br>");
            mListener.saveIngredientText(ingTitle.getText().toString(), contenido);
        }
    }

    public interface OnIngredientTextEdited extends IngredientEditListener {
        /**
         * Receives the raw title and the content with its <br> tags.
         */
        void saveIngredientText(String title, String content);
    }
}
