/*
 * Provides a button that opens CaptureSignature for a result and confirms a capture with a toast.
 * onActivityResult links the reply to the launch through the request code and reads a status extra
 * from the result.
 */
package ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import au.alrevo.EMViewController;

import com.elevenminds.protech.R;

public class Signature extends EMViewController {

    Button _getsignature;
     /**
      * Request code passed to startActivityForResult and checked again in onActivityResult.
      */
     private static final int SIGNATURE_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout arrangement
        setContentView(R.layout.ac_signature);

        _getsignature = (Button) findViewById(R.id.btn_signature);
        _getsignature.setOnClickListener(view -> {
            Intent i = new Intent(Signature.this, CaptureSignature.class);
            startActivityForResult(i, SIGNATURE_ACTIVITY);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled or failed results are ignored silently.
        if (requestCode == SIGNATURE_ACTIVITY && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String status = bundle.getString("status");
            // The comparison ignores case, so "Done" or "DONE" also trigger the toast.
            if(status.equalsIgnoreCase("done")){
                _ShowToastMessage("Firma Capturada");
            }
        }
    }
}
