package com.syvoria.unica;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.syvoria.polservicesecurity.R;

import java.util.List;

/**
 * The QR scan screen (SCAN_FRAGMENT) of the device being added: the camera preview scans one code and
 * hands its text to the host; argument isDahua as the editor passes it.
 */
public class ScanFragment extends Fragment {
    public interface ScanListener {
        void onQrScanned(String text, boolean isDahua);

        void openScreen(PageType type, Bundle args);
    }

    private DecoratedBarcodeView barcodeView;
    final BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Missing arguments count as false. The host activity must implement ScanListener, or
            // the cast throws.
            boolean isDahua = getArguments() != null && getArguments().getBoolean("isDahua");
            ((ScanListener) requireActivity()).onQrScanned(result.getText(), isDahua);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scan_fragment, container, false);
        barcodeView = view.findViewById(R.id.barcode_scanner);
        // decodeSingle stops after the first code, so scanAgain has to re-arm it after a refusal.
        barcodeView.decodeSingle(callback);
        view.findViewById(R.id.bQrInfo).setOnClickListener(v -> ((ScanListener) requireActivity()).openScreen(PageType.QR_INFO, null));
        return view;
    }

    /** The code was refused: the scan goes on for another one. */
    void scanAgain() {
        // Valid only after onCreateView has set barcodeView.
        barcodeView.decodeSingle(callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectTaskFragment.appState = PageType.SCAN_FRAGMENT;
        // The camera runs only while the fragment is resumed, and onPause stops it.
        barcodeView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
