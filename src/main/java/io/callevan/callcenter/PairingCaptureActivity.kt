package io.callevan.callcenter

import com.journeyapps.barcodescanner.CaptureActivity

/** ZXing capture screen used when scanning the pairing QR code. */
class PairingCaptureActivity : CaptureActivity()
