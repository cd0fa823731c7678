/*
 * Pulls the four padding values out of a nine-patch chunk by jumping past its header bytes and
 * offsets and reading four ints. Everything else in the chunk is ignored.
 */
package eu.calrator.coupani.tool;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the serialized nine-patch chunk that Bitmap.getNinePatchChunk returns (Res_png_9patch in
 * the device byte order): the bytes wasDeserialized, numXDivs, numYDivs and numColors, the ints
 * xDivsOffset, yDivsOffset, paddingLeft, paddingRight, paddingTop, paddingBottom and colorsOffset,
 * then the xDivs, yDivs and colors int arrays. Only the paddings are kept.
 */
public class NinePatchChunk {

	/**
	 * All zero unless deserialize read a long enough chunk.
	 */
	public final Rect mPaddings = new Rect();

	/**
	 * A chunk shorter than the 32 byte header, e.g. an empty one, gives zero paddings.
	 */
	public static NinePatchChunk deserialize(byte[] gData) {
		final NinePatchChunk result = new NinePatchChunk();
		// 32 bytes is the fixed header: four single bytes plus seven four-byte ints. A null chunk
		// also gives zero paddings.
		if (gData != null && gData.length >= 32) {
			// The chunk is written in the device's byte order, so reading it in another order
			// would scramble each int.
			final ByteBuffer buffer = ByteBuffer.wrap(gData).order(ByteOrder.nativeOrder());
			// skip the four count bytes and the two divs offsets
			buffer.position(12);
			result.mPaddings.left = buffer.getInt();
			result.mPaddings.right = buffer.getInt();
			result.mPaddings.top = buffer.getInt();
			result.mPaddings.bottom = buffer.getInt();
		}
		return result;
	}
}
