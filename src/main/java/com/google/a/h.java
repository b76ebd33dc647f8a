/*
 * Decodes a barcode image by trying a list of readers in turn and returning the first result.
 * a(hints) stores the hints and builds that list from POSSIBLE_FORMATS and TRY_HARDER. b(image)
 * walks the list, passes the stored hints to each reader and skips any that throws
 * ReaderException. decode with hints rebuilds the list on every call, while decode without hints
 * builds a default list only once and then reuses it. If no reader succeeds, NotFoundException is
 * thrown.
 */
package com.google.a;

import com.google.zxing.*;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Picks readers from the hints and tries them one after another until one decodes the image.
 */
public final class h implements Reader {

  /**
   * Readers in try order; null until a(hints) runs, in which case b(image) throws
   * NotFoundException at once.
   */
  private Reader[] b;
  private Map<DecodeHintType,?> a;

  private Result b(BinaryBitmap image) throws NotFoundException {
    if (b != null) {
      for (Reader reader : b) {
        try {
          return reader.decode(image, a);
        } catch (ReaderException re) {
          // continue
        }
      }
    }
    throw NotFoundException.getNotFoundInstance();
  }

  public Result decode(BinaryBitmap image) throws NotFoundException {
    if (b == null) {
      // Only the first hint-free decode builds the default list; later ones reuse whatever list
      // and hints were last set.
      a((Map<DecodeHintType,?>) null);
    }
    return b(image);
  }

  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType,?> hints) throws NotFoundException {
    a(hints);
    return b(image);
  }

  @Override
  public void reset() {
    if (b != null) {
      for (Reader reader : b) {
        reader.reset();
      }
    }
  }

  @SuppressWarnings("unchecked")
  public void a(Map<DecodeHintType,?> hints) {
    this.a = hints;
    // Only the key's presence counts; its value is not read.
    boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
    Collection<BarcodeFormat> formats = hints == null ? null :
        (Collection<BarcodeFormat>) hints.get(DecodeHintType.POSSIBLE_FORMATS);
    Collection<Reader> readers = new ArrayList<Reader>();
    if (formats != null) {
      // One MultiFormatOneDReader covers every listed 1D format, so it is added at most once.
      boolean addOneDReader =
          formats.contains(BarcodeFormat.UPC_A) ||
          formats.contains(BarcodeFormat.UPC_E) ||
          formats.contains(BarcodeFormat.EAN_13) ||
          formats.contains(BarcodeFormat.EAN_8) ||
          formats.contains(BarcodeFormat.CODABAR) ||
          formats.contains(BarcodeFormat.CODE_39) ||
          formats.contains(BarcodeFormat.CODE_93) ||
          formats.contains(BarcodeFormat.CODE_128) ||
          formats.contains(BarcodeFormat.ITF) ||
          formats.contains(BarcodeFormat.RSS_14) ||
          formats.contains(BarcodeFormat.RSS_EXPANDED);
      // Put 1D readers upfront in "normal" mode
      if (addOneDReader && !tryHarder) {
        readers.add(new com.google.zxing.oned.MultiFormatOneDReader(hints));
      }
      if (formats.contains(BarcodeFormat.QR_CODE)) {
        readers.add(new com.google.zxing.qrcode.QRCodeReader());
      }
      if (formats.contains(BarcodeFormat.DATA_MATRIX)) {
        readers.add(new com.google.zxing.datamatrix.DataMatrixReader());
      }
      if (formats.contains(BarcodeFormat.AZTEC)) {
        readers.add(new com.google.zxing.aztec.AztecReader());
      }
      if (formats.contains(BarcodeFormat.PDF_417)) {
        readers.add(new com.google.zxing.pdf417.PDF417Reader());
      }
      if (formats.contains(BarcodeFormat.MAXICODE)) {
        readers.add(new com.google.zxing.maxicode.MaxiCodeReader());
      }
      // At end in "try harder" mode
      if (addOneDReader && tryHarder) {
        readers.add(new com.google.zxing.oned.MultiFormatOneDReader(hints));
      }
    }
    // An empty list means no formats were given or none of them matched, and the full set is used.
    // Example: formats {QR_CODE, EAN_13} without TRY_HARDER give [1D, QR]; with TRY_HARDER they
    // give [QR, 1D].
    if (readers.isEmpty()) {
      if (!tryHarder) {
        readers.add(new com.google.zxing.oned.MultiFormatOneDReader(hints));
      }

      readers.add(new com.google.zxing.qrcode.QRCodeReader());
      readers.add(new com.google.zxing.datamatrix.DataMatrixReader());
      readers.add(new com.google.zxing.aztec.AztecReader());
      readers.add(new com.google.zxing.pdf417.PDF417Reader());
      readers.add(new com.google.zxing.maxicode.MaxiCodeReader());

      if (tryHarder) {
        readers.add(new com.google.zxing.oned.MultiFormatOneDReader(hints));
      }
    }
    this.b = readers.toArray(new Reader[readers.size()]);
  }
}
