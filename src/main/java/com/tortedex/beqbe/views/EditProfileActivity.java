/*
 * Edits the profile of the user whose id is kept in settings. onCreate fills the form from
 * ProfileController's cached profile and asks MyIntentService for a fresh copy. Picker dialogs and
 * child activities write straight into the profile object, while the text fields are copied into
 * it only on save. Each service action started here is answered by a local broadcast, which the
 * receiver handles only between onResume and onPause. A spinner dialog covers each pending action
 * and is dismissed by any received broadcast and on pause.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.green.R;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.PersonalData;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener, YearPickerFragment.YearSelectListener, ChoicePickerDialogFragment.PickerListener{

    private AppCompatImageView avatarImage;
    private EditText nameEdit, descriptionEdit, birthdateEdit, genderEdit, personTypeEdit,  countryEdit, cityEdit;

    /**
     * May be null until ProfileController returns one or a GET_PROFILE broadcast delivers one. The
     * click and picker handlers that change it check for null first.
     */
    private Profile profile;

    /**
     * Created once in onCreate by ensureRequestOptions and reused for every avatar load, including
     * the preview in onActivityResult.
     */
    private RequestOptions requestOptions;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so broadcasts that
     * arrive while paused are not handled.
     */
    private BroadcastReceiver receiver;

    /**
     * Created on the first show and then reused; each show only replaces its message.
     */
    private ProgressDialog progressDialog;

    /**
     * Taken from the "open_grid" extra. It changes back navigation, hides the sign-out link, and
     * sends the user to MainCubesActivity after a successful save.
     */
    private boolean openedFromGrid = false;

    /**
     * The last image sent for upload, kept so the receiver's retry action can resend the same
     * file.
     */
    private Asset pendingAsset;

    /**
     * Metodo utilizado para copiar el archivo Uri original en el almacenamiento interno y conseguir una ruta de archivo
     * válida.
     */
    private File copyUriToFile(Uri originalUri) throws IOException{
        // Any IOException from opening or copying reaches the caller, which then falls back to the
        // URI's own path.
        InputStream inputStream = getContentResolver().openInputStream(originalUri);
        // A random UUID name with the extension reported by MediaUtils gives each pick its own
        // file in getFilesDir().
        String filename = UUID.randomUUID().toString() + "." + MediaUtils.getFileExtension(this, originalUri);
        File file = new File(this.getFilesDir(), filename);
        file.createNewFile();
        MediaUtils.copyStreamToFile(inputStream, file);
        return file;
    }

    /**
     * Metodo para cerrar la vista de progreso de carga de datos.
     */
    private void dismissProgressDialog(){
        // Does nothing before the first show. The dialog object is kept, so the next show reuses
        // it.
        if(progressDialog!=null){
            progressDialog.dismiss();
            progressDialog.cancel();
        }
    }

    /**
     * Metodo utilizado para abrir el selector de imágenes
     */
    private void openCubeImagePicker() {
        Intent choseImageIntent = new Intent(this, ChoseCubeImageActivity.class);
        // The result returns to onActivityResult under request code 7777.
        startActivityForResult(choseImageIntent, 7777);
    }

    /**
     * Metodo para copiar el texto de los campos al modelo local antes de guardar
     */
    private void saveProfileFromFields(){
        // A blank field leaves the stored value unchanged rather than clearing it, so a name,
        // description, birth year or city cannot be emptied from this screen.
        if(!TextUtils.isEmpty(nameEdit.getText())) {
            profile.name = nameEdit.getText().toString();
        }
        if(!TextUtils.isEmpty(descriptionEdit.getText())) {
            profile.description = descriptionEdit.getText().toString();
        }
        if(!TextUtils.isEmpty(birthdateEdit.getText())){
            // personalData is non-null here, because populateFields creates it whenever profile is
            // assigned. A birth year that does not parse is logged and the old value is kept.
            try {
                profile.personalData.birthyear = Integer.parseInt(birthdateEdit.getText().toString());
            }catch (NumberFormatException e){
                e.printStackTrace();
            }
        }
        if(!TextUtils.isEmpty(cityEdit.getText())){
            profile.personalData.city = cityEdit.getText().toString();
        }
        // Country, gender and person type are already set on profile by their pickers, so only the
        // text fields are copied above. The caller sends the profile to MyIntentService after this
        // local save.
        ProfileController.getInstance(this).saveProfile(profile);
    }

    /**
     * Metodo para crear las opciones de carga de imágenes de Glide si aún no existen
     */
    private void ensureRequestOptions(){
        if(requestOptions==null) requestOptions = (new RequestOptions()).diskCacheStrategy(DiskCacheStrategy.NONE).placeholder(R.drawable.default_picture).error(R.drawable.default_picture);
    }

    /**
     * Metodo para asignar los valores del modelo local a los campos de la vista
     */
    private void populateFields(){
        if(!TextUtils.isEmpty(profile.name)) nameEdit.setText(profile.name);

        if(!TextUtils.isEmpty(profile.description)) descriptionEdit.setText(profile.description);

        // Created here so the pickers and saveProfileFromFields always have an object to write
        // into.
        if(profile.personalData==null) profile.personalData = new PersonalData();

        if(!TextUtils.isEmpty(profile.personalData.country)){
            Country countryLocale;
            // Values longer than two characters are looked up as a country name and shorter ones
            // as an ISO code: "Spain" goes through getCountryByName and "ES" through
            // getCountryByISO. An unmatched value leaves the field as it was.
            if(profile.personalData.country.length()>2) countryLocale = Country.getCountryByName(profile.personalData.country);
            else{
                countryLocale = Country.getCountryByISO(profile.personalData.country);
            }
            if(countryLocale != null){
                countryEdit.setText(countryLocale.getName());
            }
        }

        if(!TextUtils.isEmpty(profile.personalData.city)) cityEdit.setText(profile.personalData.city);

        if(!TextUtils.isEmpty(profile.personalData.gender)){
            // Stored values are English keywords matched ignoring case and shown as localized
            // strings; any other value leaves the field untouched.
            if ("female".equalsIgnoreCase(profile.personalData.gender)) {
                genderEdit.setText(R.string.femenino);
            } else if ("male".equalsIgnoreCase(profile.personalData.gender)) {
                genderEdit.setText(R.string.masculino);
            }
        }

        if(!TextUtils.isEmpty(profile.person_type)){
            if ("legal".equalsIgnoreCase(profile.person_type)) {
                personTypeEdit.setText(R.string.empresa);
            } else if ("natural".equalsIgnoreCase(profile.person_type)) {
                personTypeEdit.setText(R.string.persona);
            }
        }

        // Zero stands for no birth year and leaves the field empty.
        if(profile.personalData.birthyear != 0) birthdateEdit.setText(String.valueOf(profile.personalData.birthyear));

        ensureRequestOptions();
        // The placeholder and error images from requestOptions cover a thumbnail that is missing
        // or fails to load.
        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(profile.thumbnail);
        requestBuilder.apply(requestOptions);
        requestBuilder.into(avatarImage);
    }

    /**
     * Metodo para mostrar el dialogo de progreso de carga de datos.
     */
    private void showProgressDialog(String message) {
        // Calling this while the dialog is shown only changes its message, so overlapping actions
        // share one spinner.
        if(progressDialog==null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setMessage(message);
        if(!progressDialog.isShowing()) progressDialog.show();
    }

    /**
     * Metodo implementado para el listener de sexo seleccionado
     * */
    @Override
    public void onSexSelected(String sexo, int position) {
        // Until a profile is stored or fetched there is nothing to edit.
        if(profile==null) return;
        // Position 0 stores "female" and 1 stores "male", the keywords populateFields maps back to
        // labels. Any other position changes only the displayed text.
        switch (position){
            case 0:
                profile.personalData.gender = "female";
                break;
            case 1:
                profile.personalData.gender = "male";
                break;
        }
        if(genderEdit!=null) genderEdit.setText(sexo);
    }

    /**
     * Metodo implementado para el listener de resultado de actividad
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results change nothing.
        if(resultCode == RESULT_CANCELED){
            // NOTHING
        }
        else if (resultCode == RESULT_OK) {
            switch (requestCode){
                // The picked URI is copied into private storage to get a file path. If the copy
                // fails, the URI's own path is used. Without a URI, the path is read from the
                // "image_path" extra. A gallery pick (10011) is handled the same way.
                case 10011:
                case 7777://Imagen de perfil seleccionada
                    if(data!=null) {
                        Uri originalUri = data.getData();
                        String filepath;
                        if(originalUri!=null){
                            try {
                                File selectedFile = copyUriToFile(originalUri);
                                filepath = selectedFile.getPath();
                            } catch (IOException e) {
                                e.printStackTrace();
                                filepath = originalUri.getPath();
                            }
                        } else {
                            filepath = data.getStringExtra("image_path");
                        }
                        // pendingAsset is set before the upload starts, so a retry from the
                        // receiver resends this same file.
                        Asset newAsset = new Asset();
                        pendingAsset = newAsset;
                        newAsset.filePath = filepath;
                        MyIntentService.startUpdateProfileImage(this, newAsset);
                        // The avatar shows the local file at once, before the UPDATE_PROFILE_IMAGE
                        // broadcast reports the outcome.
                        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(filepath);
                        requestBuilder.apply(requestOptions);
                        requestBuilder.into(avatarImage);
                        showProgressDialog(getString(R.string.actualizando_imagen));
                    }
                    break;
                case 7997:
                    // The returned category ids replace profile's list but are sent only on the
                    // next save.
                    if(data.hasExtra("cube_cats")){
                        ArrayList<Integer> catIds = data.getIntegerArrayListExtra("cube_cats");
                        profile.category_ids = catIds;
                    }
                    break;
                case 7998:
                    // The returned links replace profile's list but are sent only on the next
                    // save.
                    if(data.hasExtra("user_links")){
                        profile.links = (ArrayList) data.getSerializableExtra("user_links");
                    }
                    break;
            }
        }
        else if(resultCode==1114){
            // A result code of 1114, instead of OK, makes this screen open the system gallery
            // itself. That pick returns here as request 10011.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 10011);
        }
    }

    /**
     * Metodo para controlar que al apretar el botón de retroceso se abra el grid al que se intentó acceder si
     * el parámetro fue proporcionado
     */
    @Override
    public void onBackPressed() {
        // Instead of returning to the previous screen, back starts MainCubesActivity in a new,
        // cleared task and finishes this one.
        if(openedFromGrid) {
            Intent intent = new Intent(this, MainCubesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        else super.onBackPressed();
    }

    /**
     * Metodo implementado para el listener de clicks de vista
     * */
    @Override
    public void onClick(View v) {
        // The choice pickers and year picker report back through the PickerListener and
        // YearSelectListener methods of this activity.
        switch (v.getId()){
            case R.id.sexo:
                ChoicePickerDialogFragment pickerDialog = ChoicePickerDialogFragment.newInstance(R.array.sexos, R.string.pick_gender);
                pickerDialog.show(getSupportFragmentManager(), "CustomPickerFragment");
                break;
            case R.id.tipo_usuario:
                ChoicePickerDialogFragment pickerDialogType = ChoicePickerDialogFragment.newInstance(R.array.tipos, R.string.user_type);
                pickerDialogType.show(getSupportFragmentManager(), "CustomPickerFragment");
                break;
            case R.id.fecha_nacimiento:
                YearPickerFragment datePicker = YearPickerFragment.newInstance();
                datePicker.show(getSupportFragmentManager(), "DatePicker");
                break;
            case R.id.cancelEditProfile:
                finish();
                break;
            case R.id.cerrarSesionTxt:
                // The spinner stays until the CLOSE_SESSION broadcast arrives or the activity
                // pauses.
                showProgressDialog(getString(R.string.closing_sesion));
                MyIntentService.startCloseSession(this);
                break;
            case R.id.redesSociales:
                if(profile==null) break;
                Intent redes = new Intent(this, UserRedesActivity.class);
                // The current links go out under "user_links" and come back under the same key
                // with request 7998.
                redes.putExtra("user_links", profile.links);
                startActivityForResult(redes, 7998);
                break;
            case R.id.misGustos:
                if(profile==null) break;
                Intent followIntent = new Intent(this, UserPrefsActivity.class);
                // The category ids go out under "user_prefs" but come back under "cube_cats" with
                // request 7997.
                followIntent.putExtra("user_prefs", profile.category_ids);

                startActivityForResult(followIntent, 7997);
                break;
            case R.id.pais_usuario:
                CountryPicker picker = CountryPicker.newInstance("Elige País");
                picker.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppCompatAlertDialogStyleTres);
                picker.setListener(new CountryPickerListener() {

                    @Override
                    public void onSelectCountry(String name, String code, String dialCode, int flagResDrawable) {
                        if(profile==null) return;
                        countryEdit.setText(name);
                        // The ISO code is stored, not the name; populateFields turns a two-letter
                        // code back into a name.
                        profile.personalData.country = code;
                    }

                });
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                break;
            case R.id.txtConditionsProfile:
                // The receiver opens the returned cube in CubeActivityWebView and closes this
                // screen.
                MyIntentService.startGetCubeBySlugNoToken(this, getString(R.string.termsAndConditionsUrl));
                break;
            case R.id.saveProfile:
                if(profile==null) break;
                // Text fields are copied into profile and saved locally before the update starts.
                // On success, the UPDATE_PROFILE broadcast closes this screen.
                saveProfileFromFields();
                showProgressDialog(getString(R.string.guardando_perfil));
                MyIntentService.startUpdateProfile(this, profile);
                break;
            case R.id.imagePerfilBtn:
                openCubeImagePicker();
                break;
        }
    }

    /**
     * Metodo para cargar la vista
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_profile);

        ensureRequestOptions();

        // Possibly null; a fresh profile is requested below and replaces it through GET_PROFILE.
        profile = ProfileController.getInstance(this).getProfile();

        //Check if the activity was opened from the grid
        Bundle srcBundle = getIntent().getExtras();
        if(srcBundle!=null){
            openedFromGrid = srcBundle.getBoolean("open_grid", false);
        }
        //Hide close session button if the activity is opened from grid activity (cubes main)
        if(openedFromGrid) findViewById(R.id.cerrarSesionTxt).setVisibility(View.GONE);

        SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        // Defaults to 0 when no id is stored, and the request below is still sent with that value.
        int userId = settings.getInt("com.tortedex.beqbe.USER_ID", 0);

        MyIntentService.startGetProfile(this, userId, true);

        findViewById(R.id.cancelEditProfile).setOnClickListener(this);
        findViewById(R.id.saveProfile).setOnClickListener(this);
        findViewById(R.id.redesSociales).setOnClickListener(this);
        findViewById(R.id.misGustos).setOnClickListener(this);
        findViewById(R.id.imagePerfilBtn).setOnClickListener(this);
        findViewById(R.id.cerrarSesionTxt).setOnClickListener(this);
        findViewById(R.id.txtConditionsProfile).setOnClickListener(this);

        avatarImage = findViewById(R.id.userAvatar);

        nameEdit = findViewById(R.id.nombre_usuario);
        descriptionEdit = findViewById(R.id.descripcion);
        genderEdit = findViewById(R.id.sexo);
        personTypeEdit = findViewById(R.id.tipo_usuario);
        birthdateEdit = findViewById(R.id.fecha_nacimiento);
        countryEdit = findViewById(R.id.pais_usuario);
        cityEdit = findViewById(R.id.ciudad_usuario);

        // Without a cached profile the form stays empty until GET_PROFILE delivers one.
        if(profile!=null) populateFields();

        birthdateEdit.setOnClickListener(this);
        personTypeEdit.setOnClickListener(this);
        genderEdit.setOnClickListener(this);
        countryEdit.setOnClickListener(this);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast closes the spinner first, whichever action it carries.
                dismissProgressDialog();

                if ("com.tortedex.beqbe.services.action.UPDATE_PROFILE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Snackbar snack = Snackbar.make(findViewById(R.id.edit_prof_parent),
                                R.string.error_guardar_perfil, Snackbar.LENGTH_LONG);
                        snack.setAction("REINTENTAR", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showProgressDialog(getString(R.string.guardando_perfil));
                                // The retry resends profile as it is now, without reading the text
                                // fields again.
                                MyIntentService.startUpdateProfile(EditProfileActivity.this, profile);
                            }
                        });
                        snack.show();
                    } else {
                        // After a successful save from the grid, MainCubesActivity is started
                        // without history before this screen finishes.
                        if(openedFromGrid){
                            Intent toGrid = new Intent(EditProfileActivity.this, MainCubesActivity.class);
                            toGrid.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(toGrid);
                        }
                        finish();
                    }
                } else if("com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE".equals(intent.getAction())){
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Snackbar snack = Snackbar.make(findViewById(R.id.edit_prof_parent),
                                R.string.error_actualizar_imagen_perfil, Snackbar.LENGTH_LONG);
                        snack.setAction(R.string.retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showProgressDialog(getString(R.string.actualizando_imagen));
                                // Resends the file from the last pick, which pendingAsset still
                                // holds.
                                MyIntentService.startUpdateProfileImage(EditProfileActivity.this, pendingAsset);
                            }
                        });
                        snack.show();
                    }
                    else{
                        Snackbar.make(findViewById(R.id.edit_prof_parent),
                                R.string.imagen_actualizada, Snackbar.LENGTH_LONG).show();
                    }
                }
                else if("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())){
                    Profile newProfile = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                    // The profile is replaced and the form refilled only when none is held or the
                    // received one has a different hashCode.
                    if(newProfile!=null && (profile ==null || newProfile.hashCode()!= profile.hashCode())){
                        profile = newProfile;
                        populateFields();
                    }
                } else if("com.tortedex.beqbe.services.action.CLOSE_SESSION".equals(intent.getAction())){
                    if(intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)){
                        Toast.makeText(context, R.string.error_cerrando_sesion, Toast.LENGTH_SHORT).show();
                    } else{
                        SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // clears all the shared preferences
                        editor.clear();
                        editor.apply();

                        // After sign-out, settings are empty and the app restarts at
                        // MainCubesActivity in a new, cleared task.
                        Intent toCubesIntent = new Intent(EditProfileActivity.this, MainCubesActivity.class);
                        toCubesIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(toCubesIntent);
                    }
                } else if("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(intent.getAction())){
                    if(intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)){
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();
                    } else{
                        Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        // A success broadcast without a cube ends handling with no message.
                        if(cube==null) return;
                        Intent cubeIntent = new Intent(EditProfileActivity.this, CubeActivityWebView.class);
                        cubeIntent.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                        cubeIntent.putExtra("com.tortedex.beqbe.CUBE", cube);
                        startActivity(cubeIntent);
                        finish();
                    }
                }
            }
        };
    }

    /**
     * Metodo para cuando la actividad pasa a pausa
     * */
    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
        // LocalBroadcastManager does not queue, so service results that arrive while paused are
        // lost, and a spinner closed above is not reopened.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    /**
     * Metodo para cuando la actividad se reanuda y se registra el receptor de las acciones del servicio
     * */
    @Override
    public void onResume() {
        super.onResume();
        // The filter lists the same five actions the receiver handles.
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE");
        filter.addAction("com.tortedex.beqbe.services.action.UPDATE_PROFILE");
        filter.addAction("com.tortedex.beqbe.services.action.CLOSE_SESSION");
        filter.addAction("com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        LocalBroadcastManager.getInstance(this).registerReceiver((receiver),
                filter);
    }

    /**
     * Metodo implementador listener de selección de año
     * */
    @Override
    public void onYearSelected(int year) {
        // Only the field changes here; the year reaches profile when saveProfileFromFields parses
        // it on save.
        if(birthdateEdit !=null) birthdateEdit.setText(String.valueOf(year));
    }

    /**
     * Metodo implementado para el listener de selección de tipo de persona
     * */
    @Override
    public void onTypeSelected(String type, int position) {
        if(profile==null) return;
        // Position 0 stores "natural" and 1 stores "legal", the values populateFields maps back to
        // labels. Any other position changes only the displayed text.
        switch (position){
            case 0:
                profile.person_type = "natural";
                break;
            case 1:
                profile.person_type = "legal";
                break;
        }
        if(personTypeEdit!=null) personTypeEdit.setText(type);
    }
}
