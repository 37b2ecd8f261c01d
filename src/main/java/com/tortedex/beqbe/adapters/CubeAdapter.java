/*
 * Binds a Cubes collection to square thumbnail cells with a title and a saved marker, and turns a
 * tap into navigation. A tap first checks login from shared preferences, and a guest tapping a
 * cube with privacy level 0 or below gets a login dialog. Otherwise profile cubes open
 * DeepLinksActivity through a formatted URL, and other cubes open CubeActivityWebView with the
 * cube attached. Thumbnails load through Glide with disk caching off and a default picture as
 * placeholder and error image.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.views.CubeActivityWebView;
import com.tortedex.beqbe.views.DeepLinksActivity;
import com.tortedex.beqbe.views.HomeActivity;

public class CubeAdapter extends RecyclerView.Adapter<CubeAdapter.CubeViewHolder> {

    private final Cubes cubes;
    /**
     * Id of the current user, compared with each cube's creator to decide whether the saved marker
     * shows.
     */
    private final int userId;
    private final RequestOptions glideOptions;
    /**
     * Side length applied to both width and height of every thumbnail, once per holder when it is
     * created.
     */
    private final int thumbnailSize;

    public CubeAdapter(Cubes cubes, int cubeSize, int userId){
        this.cubes=cubes;
        thumbnailSize = cubeSize;
        this.userId=userId;
        this.glideOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    class CubeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView title;
        private SquareImageView thumbnail;
        private AppCompatImageView savedIcon;

        /**
         * Counts as logged in when either a non-zero user id or a non-empty token is stored; with
         * id 0 and no token the user is a guest.
         */
        private boolean isLoggedIn(Context context){
            SharedPreferences sharedPref = context.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
            int userId = sharedPref.getInt("com.tortedex.beqbe.USER_ID", 0);
            String token = sharedPref.getString("auth_token", null);

            return (userId!=0 || !TextUtils.isEmpty(token));

        }
        @Override
        public void onClick(View v) {
            // Position at click time, so the cube opened matches the row's current place in the
            // list.
            int position = getAdapterPosition();
            Cube cube = cubes.get(position);
            final Context context = v.getContext();

            boolean isLoggedIn = isLoggedIn(context);

            // A private cube (privacy_level 0, as on the home grid) needs login. A guest gets a
            // dialog whose OK opens HomeActivity and whose cancel only closes it.
            if (!isLoggedIn && cube.privacy_level<=0){
                AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyleDos);
                dialog.setTitle(R.string.need_login_title);
                dialog.setMessage(R.string.need_login_msg);
                dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, HomeActivity.class);
                        context.startActivity(intent);
                    }
                });
                dialog.setNegativeButton(R.string.cancel, null);
                dialog.show();
            }else {
                Intent intent;
                if ("profile".equalsIgnoreCase(cube.type)){
                    // The profile_preurl_search string is a format pattern whose placeholder takes
                    // the cube's slug. NO_HISTORY keeps DeepLinksActivity off the back stack once
                    // the user leaves it.
                    String url = String.format(context.getString(R.string.profile_preurl_search), cube.slug);
                    intent = new Intent(context, DeepLinksActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.setData(Uri.parse(url));
                }else{
                    intent = new Intent(v.getContext(), CubeActivityWebView.class);
                    intent.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                    // Cube is passed as an intent extra, so it must implement Serializable or
                    // Parcelable for this putExtra overload to compile.
                    intent.putExtra("com.tortedex.beqbe.CUBE", cube);
                }
                context.startActivity(intent);
            }
        }

        private CubeViewHolder(View cell) {
            super(cell);
            title = cell.findViewById(R.id.qube_title);
            thumbnail = cell.findViewById(R.id.imageView2);
            savedIcon= cell.findViewById(R.id.savedCube);

            // The cast requires the thumbnail's parent in qube_list_item_2 to be a RelativeLayout.
            // The params object is edited in place, so the square size applies when the cell is
            // laid out.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
            params.width = thumbnailSize;
            params.height = thumbnailSize;


            cell.setOnClickListener(this);
        }
    }

    @Override
    public void onBindViewHolder(CubeViewHolder holder, int position) {
        Cube cube = cubes.get(position);
        holder.title.setText(cube.name);
        // Marker rule is own cube with privacy level below 3. For example, level 2 created by this
        // user shows it, while level 3 or another creator hides it.
        if (cube.privacy_level<3 && cube.creator_user_id == userId){
            holder.savedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.savedIcon.setVisibility(View.GONE);
        }
        if (cube.thumbnail == null){
            // Clearing first cancels any Glide load still pending for a recycled view, which could
            // otherwise replace the default picture when it finishes.
            Glide.with(holder.itemView.getContext())
                    .clear(holder.thumbnail);

            holder.thumbnail.setImageResource(R.drawable.default_picture);
        } else {
            RequestBuilder<Drawable> fullRequestBuilder = Glide.with(holder.thumbnail.getContext())
                    .load(cube.thumbnail.getThumbUrlCrop());

            fullRequestBuilder.apply(glideOptions);
            fullRequestBuilder.into(holder.thumbnail);
        }
    }

    @Override
    public CubeAdapter.CubeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.qube_list_item_2, viewGroup, false);
        return new CubeViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return cubes.size();
    }
}
