/*
 * Imports two connection settings from a file. The file is either opened directly through a VIEW
 * intent or picked by the user when the intent has the showOptions extra. It is read as a
 * zlib-compressed text stream of key=value lines, and only the ipco and uid keys are copied into
 * the device_data_ preferences. Reading needs READ_EXTERNAL_STORAGE: without it, the incoming
 * intent is kept in pendingIntent and replayed from onRequestPermissionsResult, and a denial leads
 * to the failure dialog. Each path that attempts an import ends in showResultDialog, which reopens
 * MainActivity with the reload_list action on success and then finishes this activity.
 */
package com.syvoria.unica;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvoria.polservicesecurity.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.InflaterInputStream;

public class SetupMailActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    /**
     *  Indica se il setup è ok oppure no
     */
    private boolean configImported;

    /**
     *  Inetnt da elborare dopo aver avuto i permessi
     */
    private Intent pendingIntent;

    /**
     * Mostra popup con risultato finale della gestione
     */
    private void showResultDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Messaggio
        if (configImported) {
            builder.setMessage(getResources().getString(R.string.new_config_ok));
        } else {
            builder.setMessage(getResources().getString(R.string.file_settings_error));
        }

        // Bottone
        builder.setPositiveButton(getResources().getString(R.string.new_config_ok_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // MainActivity is started only on success. SINGLE_TOP lets an existing instance at
                // the top receive the reload_list action through onNewIntent instead of being
                // created again.
                if (configImported) {
                    Intent intent = new Intent(SetupMailActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setAction("reload_list");
                    startActivity(intent);
                }

                // The activity closes whether or not the import succeeded.
                finish();
            }
        });

        // Mostra
        builder.show();
    }

    /**
     * Gestione intent in arrivo
     */
    public void handleIntent(Intent intent) {
        // Verifica che abbia i permessi di lettura file
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The intent is kept so it can be replayed when the permission result arrives; request
            // code 0 matches the case handled in onRequestPermissionsResult.
            pendingIntent = intent;
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                    0);
            return;
        }

        // Caso di showOptions
        if (intent.getBooleanExtra("showOptions", false)) {
            // Opens a picker for any file type; request code 1 sends the chosen file to
            // onActivityResult.
            Intent modalIntent = new Intent(Intent.ACTION_GET_CONTENT);
            modalIntent.setType("*/*");

            startActivityForResult(modalIntent, 1);
        }

        // Caso di intento view
        else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            configImported = importConfig(intent);
            showResultDialog();
        }
    }

    /**
     * Importa la nuova configurazione dei parametri letta dal file
     */
    public boolean importConfig(Intent intent) {
        Uri uri = intent.getData();

        if (uri != null) {
            BufferedReader bReader = null;
            try {
                // Only content: and file: uris are read; any other scheme skips the body and
                // returns false.
                if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                    InputStream ein = getContentResolver().openInputStream(uri);
                    // The data is inflated with the default zlib format, so a plain-text file
                    // fails on the first read with an IOException and the import returns false.
                    InflaterInputStream iin = new InflaterInputStream(ein);
                    bReader = new BufferedReader(new InputStreamReader(iin));
                    // An empty file gives a null first line, so nothing changes, yet the import is
                    // still committed and reported as a success.
                    String line = bReader.readLine();
                    prefs = getSharedPreferences("device_data_", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    while (line != null) {
                        // Example: "uid=42" gives key uid and value 42. A line with no '=' or with
                        // an empty value stops parsing, but keys already put are still committed.
                        // In "a=b=c" only b is kept as the value.
                        String key = line.split("\\=")[0];
                        if (line.split("\\=").length < 2) break;
                        String value = line.split("\\=")[1];
                        // Other keys are ignored; if a key appears twice, its last value wins.
                        if (key.equals("ipco")) editor.putString(key, value);
                        if (key.equals("uid")) editor.putString(key, value);
                        line = bReader.readLine();
                    }
                    // commit writes to disk before returning, so the values are saved before the
                    // result dialog appears.
                    editor.commit();
                    return true;
                }
            }catch (SecurityException | IOException e){
                // A missing read grant, an unreadable or absent file and corrupt compressed data
                // all end here as a failed import.
                return false;
            } finally {
                // closing the reader closes the file's stream too
                if (bReader != null) try { bReader.close(); } catch (IOException e) { }
            }
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Caso di cancellazione import file
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            return;
        }

        // Caso di import conf
        else if (requestCode == 1 && resultCode == RESULT_OK) {
            configImported = importConfig(intent);
            showResultDialog();
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The launching intent picks the mode: picker, direct import, or nothing when it has
        // neither the extra nor the VIEW action.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent that reaches an existing instance is handled the same way; getIntent()
        // still returns the original intent.
        handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An empty grantResults array, which occurs when the request is interrupted,
                // counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleIntent(pendingIntent);
                } else {
                    configImported = false;
                    showResultDialog();
                }
                return;
        }
    }
}
