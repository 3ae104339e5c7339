/*
 * Shows one catch photo, passed as encoded bytes in the arguments, in the imageTrap view.
 */
package com.example.davide.myapplication.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.davide.myapplication.R;

public class ImageTrapFragment extends Fragment
{
    public ImageTrapFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_image_trap, container, false);

        // The photo arrives JPEG-encoded under "image".
        byte[] image = getArguments().getByteArray("image");
        ImageView imageTrap = view.findViewById(R.id.imageTrap);
        // Decodes the whole array; if the bytes aren't a decodable image, BitmapFactory returns
        // null and the view is left with no image.
        imageTrap.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));

        return view;
    }
}
