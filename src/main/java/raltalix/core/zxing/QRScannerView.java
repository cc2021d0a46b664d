package raltalix.core.zxing;

import android.content.Context;
import android.util.AttributeSet;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The ZXing scanner view of me.dm7.barcodescanner under the name the app uses. */
public class QRScannerView extends ZXingScannerView {
    public interface ResultHandler extends ZXingScannerView.ResultHandler {}

    public QRScannerView(Context context) {
        super(context);
    }

    public QRScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
