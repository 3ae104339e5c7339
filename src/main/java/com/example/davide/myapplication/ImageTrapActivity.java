/*
 * Shows one trap image. It reads a file name from the launching intent, asks RestHelper for the
 * bitmap while a non-cancelable progress dialog blocks input, then re-encodes the bitmap as JPEG
 * bytes and hands them to a new ImageTrapFragment in R.id.container. A null bitmap shows a short
 * toast instead and adds no fragment.
 */
package com.example.davide.myapplication;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.example.davide.myapplication.fragments.ImageTrapFragment;
import com.example.davide.myapplication.model.IObjectFetcher;
import com.example.davide.myapplication.model.helper.RestHelper;

import java.io.ByteArrayOutputStream;

public class ImageTrapActivity extends AppCompatActivity
{
    private String filename;
    private ImageTrapFragment imageTrapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_trap);

        filename = getIntent().getStringExtra("filename");
        // Spaces become %20 so the name can go into a URL; no other character is escaped. If the
        // "filename" extra is missing, filename is null and this line throws.
        filename = filename.replace(" ", "%20");

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Download image  ");
        dialog.setMessage("Loading, please wait");
        dialog.setIndeterminate(true);
        // The dialog can't be dismissed by the user, so the screen stays blocked until the
        // callback closes it.
        dialog.setCancelable(false);
        dialog.show();

        RestHelper restHelper = new RestHelper();
        restHelper.getImageTrap(filename, new IObjectFetcher.OnBitmapFetcherListener()
        {
            @Override
            public void onBitmapReady(Bitmap imageBitmap)
            {
                dialog.hide();
                dialog.dismiss();

                if(imageBitmap != null)
                {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    // Quality 100 is the highest JPEG setting. The fragment receives these encoded
                    // bytes under "image", not the Bitmap object.
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
                    byte[] bitmapdata = bs.toByteArray();

                    Bundle bundle = new Bundle();
                    bundle.putByteArray("image", bitmapdata);

                    imageTrapFragment = new ImageTrapFragment();
                    imageTrapFragment.setArguments(bundle);
                    // Replaces the fragment that a recreated screen has restored. After the state is
                    // saved or the screen is gone, the commit is dropped, not thrown.
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, imageTrapFragment).commitAllowingStateLoss();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Can't reach the server", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
