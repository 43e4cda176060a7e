/*
 * Lets the user choose an image through ACTION_GET_CONTENT and previews it. On Upload, builds a
 * whole multipart/form-data body in memory, holding a "key" field and the image bytes, then posts
 * it once with Volley. onActivityResult keeps the chosen Uri in imageUri, which upload() needs.
 * The reply is read as JSON into UploadResponse, its message is toasted, and a success closes the
 * screen. One request queue is made on the first upload and reused.
 */
package com.prisanex.propix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks an image and uploads it with the API key to upload.php as multipart/form-data.
 */
public class UploadWallpaper extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult; results for any other code are left alone.
     */
    static final int PICK_IMAGE = 1;
    Uri imageUri;
    ImageView preview;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_wallpaper);

        preview = findViewById(R.id.upload_preview);
        findViewById(R.id.pick_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upload();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without a Uri, keeps the earlier image, if there is one.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            Glide.with(this).load(imageUri).into(preview);
        }
    }

    private void upload() {
        if (imageUri == null) {
            Toast.makeText(this, "Pick an image first", Toast.LENGTH_SHORT).show();
            return;
        }

        // The resolver's MIME type becomes the image part's Content-Type, with image/jpeg when it
        // reports none; the filename sent is upload.jpg in every case.
        String type = getContentResolver().getType(imageUri);
        if (type == null) {
            type = "image/jpeg";
        }
        // Built from the clock, so it differs per upload; with millis 1234 each part starts with
        // "--propix1234" and the body ends with "--propix1234--".
        String boundary = "propix" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(imageUri)) {
            // Head holds the whole key part plus the image part's headers up to the blank line, so
            // the raw file bytes follow directly after it.
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"key\"\r\n\r\n" + AppFile.apiKey + "\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\n"
                    + "Content-Type: " + type + "\r\n\r\n").getBytes("UTF-8");
            body.write(head, 0, head.length);
            byte[] buffer = new byte[8192];
            int read;
            // Copies the stream in 8 KB chunks until read returns -1, so the whole file ends up in
            // memory.
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            // The leading CRLF ends the image data, and the "--" after the boundary closes the
            // multipart body.
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            body.write(tail, 0, tail.length);
        } catch (IOException e) {
            Toast.makeText(this, "Could not read the image", Toast.LENGTH_SHORT).show();
            return;
        }
        final byte[] bodyBytes = body.toByteArray();
        final String contentType = "multipart/form-data; boundary=" + boundary;

        StringRequest request = new StringRequest(Request.Method.POST, AppFile.baseUrl + "upload.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        UploadResponse reply;
                        // A parse exception is handled the same way as a null result: both end in
                        // "Upload failed".
                        try {
                            reply = new Gson().fromJson(response, UploadResponse.class);
                        } catch (RuntimeException e) {
                            reply = null;
                        }
                        if (reply == null) {
                            Toast.makeText(UploadWallpaper.this, "Upload failed", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(UploadWallpaper.this, reply.getMessage(), Toast.LENGTH_LONG).show();
                        if (reply.isSuccess()) {
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(UploadWallpaper.this, "Upload failed, check your connection", Toast.LENGTH_SHORT).show();
                    }
                }) {
            // These two overrides make Volley send the prebuilt bytes with the matching boundary
            // instead of form parameters.
            @Override
            public String getBodyContentType() {
                return contentType;
            }

            @Override
            public byte[] getBody() {
                return bodyBytes;
            }
        };
        // An upload is not sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));

        // Created lazily and kept in the field, so later uploads from this screen share one queue.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        requestQueue.add(request);
    }
}
