/*
 * Editor for up to seven link URLs: the links passed as user_links fill the seven fields in order.
 * On save, each field is compared with the original link at the same index to build lists of
 * removed, new and kept links. MyIntentService is asked to update the links only when something
 * was removed or added. The resulting list of kept and new links is returned as user_links with
 * RESULT_OK. Links beyond the seventh are not shown and count as removed.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Link;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;
import java.util.List;

public class UserRedesActivity extends AppCompatActivity implements View.OnClickListener {

    EditText urlField1;
    EditText urlField2;
    EditText urlField3;
    EditText urlField4;
    EditText urlField5;
    EditText urlField6;
    EditText urlField7;

    /**
     * Links kept or created on save, in field order; this is the list returned to the caller.
     */
    ArrayList<Link> addedLinks = new ArrayList<>();
    /**
     * Links received at launch, index-aligned with urlFields; never null after onCreate.
     */
    ArrayList<Link> originalLinks = new ArrayList<>();
    /**
     * Links made from new or edited URLs, sent to the service as additions.
     */
    ArrayList<Link> newLinks = new ArrayList<>();
    /**
     * Links to delete: cleared or edited fields, plus links that did not fit in the fields.
     */
    ArrayList<Link> removedLinks = new ArrayList<>();

    List<EditText> urlFields = new ArrayList<>();

    /**
     * E.g. originals [a, b] and fields "a", "", "c": a is kept, b is removed and c becomes a new
     * link, giving addedLinks [a, c], removedLinks [b] and newLinks [c]. An edited URL removes the
     * old link and adds a new one.
     */
    private void saveLinks() {
        for (int i = 0; i < urlFields.size(); i++) {
            final String editedUrl = urlFields.get(i).getText().toString();
            Link link = null;
            try {
                // Fields past the end of originalLinks throw here and continue with link null, so
                // a non-empty field there becomes a new link.
                link = originalLinks.get(i);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            if (link != null) {
                if (TextUtils.isEmpty(editedUrl)) {
                    removedLinks.add(link);
                } else {
                    if (!link.url.equals(editedUrl)) {
                        removedLinks.add(link);
                        final Link newLink = new Link();
                        newLink.url = editedUrl;
                        newLinks.add(newLink);
                        addedLinks.add(newLink);
                    } else {
                        addedLinks.add(link);
                    }
                }
            } else if (!TextUtils.isEmpty(editedUrl)) {
                final Link newLink = new Link();
                newLink.url = editedUrl;
                addedLinks.add(newLink);
                newLinks.add(newLink);
            }
        }
        // With no change, no service request is made.
        if (!removedLinks.isEmpty() || !newLinks.isEmpty()) {
            MyIntentService.startUpdateLinks(UserRedesActivity.this, removedLinks, newLinks);
        }
    }

    /**
     * Links past the number of fields throw on fields.get and are queued for removal, so a later
     * save deletes them.
     */
    private void fillUrlFields(List<Link> links, List<EditText> fields) {
        for (int i = 0; i < links.size(); i++) {
            try {
                fields.get(i).setText(links.get(i).url);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                removedLinks.add(links.get(i));
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelEditProfile:
                finish();
                break;
            case R.id.saveProfile:
                saveLinks();
                // The launch intent is reused as the result, so its extras go back with the new
                // user_links list.
                final Intent intent = getIntent();
                intent.putExtra("user_links", addedLinks);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_redes);
        setSupportActionBar(findViewById(R.id.toolbar));
        findViewById(R.id.cancelEditProfile).setOnClickListener(this);
        findViewById(R.id.saveProfile).setOnClickListener(this);

        urlField1 = findViewById(R.id.url1);
        urlField2 = findViewById(R.id.url2);
        urlField3 = findViewById(R.id.url3);
        urlField4 = findViewById(R.id.url4);
        urlField5 = findViewById(R.id.url5);
        urlField6 = findViewById(R.id.url6);
        urlField7 = findViewById(R.id.url7);

        urlFields.add(urlField1);
        urlFields.add(urlField2);
        urlFields.add(urlField3);
        urlFields.add(urlField4);
        urlFields.add(urlField5);
        urlFields.add(urlField6);
        urlFields.add(urlField7);

        // A missing user_links extra leaves originalLinks empty and the fields blank.
        final ArrayList<Link> links = (ArrayList<Link>) getIntent().getExtras()
                .getSerializable("user_links");
        originalLinks = links;

        if (links == null) {
            originalLinks = new ArrayList<>();
        } else {
            fillUrlFields(links, urlFields);
        }
    }

}
