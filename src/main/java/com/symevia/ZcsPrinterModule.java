/*
 * Exposes a card-terminal printer SDK to React Native JavaScript as promise-based methods. initSdk
 * must run first: it fetches the driver manager, system device and printer, and sets the shared
 * sdkInitialized flag that every other method checks before touching the printer. printText and
 * printBitmap only call the SDK's append methods, and setPrintStart is called only from
 * startPrint, so JavaScript appends content, then starts printing, then may call cutPaper. Each
 * method settles its promise once, turning SDK status codes and thrown exceptions into named
 * rejection codes.
 */
package com.symevia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Layout;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zcs.sdk.DriverManager;
import com.zcs.sdk.Printer;
import com.zcs.sdk.Sys;
import com.zcs.sdk.print.PrnStrFormat;
import com.zcs.sdk.print.PrnTextStyle;

public class ZcsPrinterModule extends ReactContextBaseJavaModule {
    private DriverManager mDriverManager;
    private Printer mPrinter;
    /**
     * Becomes true only when sdkInit returns 0 and is never set back to false, so a later failed
     * initSdk leaves an earlier success in place.
     */
    private boolean sdkInitialized = false;
    private Sys mSys;

    public ZcsPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ZcsPrinterModule";
    }

    @ReactMethod
    public void initSdk(Promise promise) {
        try {
            this.mDriverManager = DriverManager.getInstance();
            this.mSys = this.mDriverManager.getBaseSysDevice();
            this.mPrinter = this.mDriverManager.getPrinter();
            // A nonzero result triggers a single power-on, a one-second wait and one retry; if the
            // sleep is interrupted, the trace is printed and the retry still runs.
            int status = this.mSys.sdkInit();
            if (status != 0) {
                this.mSys.sysPowerOn();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                status = this.mSys.sdkInit();
            }
            if (status == 0) {
                this.sdkInitialized = true;
                promise.resolve(true);
            } else {
                promise.reject("SDK_INIT_FAILED", "SDK init failed, status=" + status);
            }
        } catch (Exception e) {
            promise.reject("SDK_INIT_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void getPrinterStatus(Promise promise) {
        try {
            if (!this.sdkInitialized) {
                promise.reject("NOT_INITIALIZED", "Call initSdk() first");
            } else {
                // Resolves with the raw SDK status integer, so JavaScript has to interpret the
                // codes itself.
                promise.resolve(this.mPrinter.getPrinterStatus());
            }
        } catch (Exception e) {
            promise.reject("PRINTER_STATUS_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void printText(String text, int alignment, boolean isBold, int textSize, Promise promise) {
        try {
            if (!this.sdkInitialized) {
                promise.reject("NOT_INITIALIZED", "Call initSdk() first");
                return;
            }
            // Only -1403 is treated as out of paper here; any other nonzero status still lets the
            // text be appended.
            if (this.mPrinter.getPrinterStatus() == -1403) {
                promise.reject("PAPER_OUT", "Printer is out of paper");
                return;
            }
            PrnStrFormat format = new PrnStrFormat();
            format.setTextSize(textSize);
            format.setStyle(isBold ? PrnTextStyle.BOLD : PrnTextStyle.NORMAL);
            // Alignment codes are 1 for center and 2 for opposite (right in left-to-right text);
            // 0, negatives or any other value fall back to normal. For example, alignment 3 prints
            // left-aligned.
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
            if (alignment == 1) {
                align = Layout.Alignment.ALIGN_CENTER;
            } else if (alignment == 2) {
                align = Layout.Alignment.ALIGN_OPPOSITE;
            }
            format.setAli(align);
            this.mPrinter.setPrintAppendString(text, format);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("PRINT_TEXT_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void printBitmap(String base64Image, int alignment, Promise promise) {
        try {
            if (!this.sdkInitialized) {
                promise.reject("NOT_INITIALIZED", "Call initSdk() first");
                return;
            }
            if (this.mPrinter.getPrinterStatus() == -1403) {
                promise.reject("PAPER_OUT", "Printer is out of paper");
                return;
            }
            // Malformed input throws and becomes PRINT_BITMAP_ERROR.
            byte[] imageBytes = Base64.decode(base64Image, Base64.DEFAULT);
            // Returns null rather than throwing when the bytes are not a recognized image, such as
            // valid base64 of plain text, which is why a separate DECODE_ERROR exists.
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            if (bitmap == null) {
                promise.reject("DECODE_ERROR", "Failed to decode base64 image to bitmap");
                return;
            }
            // Same mapping as in printText; the two copies must be changed together to keep text
            // and images aligned alike.
            Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
            if (alignment == 1) {
                align = Layout.Alignment.ALIGN_CENTER;
            } else if (alignment == 2) {
                align = Layout.Alignment.ALIGN_OPPOSITE;
            }
            this.mPrinter.setPrintAppendBitmap(bitmap, align);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("PRINT_BITMAP_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void startPrint(Promise promise) {
        try {
            if (!this.sdkInitialized) {
                promise.reject("NOT_INITIALIZED", "Call initSdk() first");
                return;
            }
            // No paper check is made here; any nonzero code from setPrintStart is passed back in
            // the rejection message.
            int code = this.mPrinter.setPrintStart();
            if (code == 0) {
                promise.resolve(true);
            } else {
                promise.reject("PRINT_START_FAILED", "setPrintStart returned code=" + code);
            }
        } catch (Exception e) {
            promise.reject("PRINT_START_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void cutPaper(Promise promise) {
        try {
            if (!this.sdkInitialized) {
                promise.reject("NOT_INITIALIZED", "Call initSdk() first");
            } else {
                // The cutter opens only when the status is 0; on any other status the promise
                // still resolves true without cutting, so a true result does not confirm a cut.
                if (this.mPrinter.getPrinterStatus() == 0) {
                    this.mPrinter.openPrnCutter((byte) 1);
                }
                promise.resolve(true);
            }
        } catch (Exception e) {
            promise.reject("CUT_PAPER_ERROR", e.getMessage(), e);
        }
    }
}
