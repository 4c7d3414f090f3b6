/*
 * Writes tiny ONNX models byte by byte and runs the app's own-voice and OCR paths on them through
 * the bridge. The voice case uploads its model in Base64 pieces, finishes with the byte count,
 * then starts a job and decodes the float samples it returns. The OCR case puts models of the
 * pinned sizes under their hash names in the OCR model folder, then reads a PNG of a dark bar both
 * as a snippet and as a page. Onnx builds the models: node gives one encoded NodeProto, and model
 * wraps the nodes in a graph and pads its doc string so the file comes out at an exact size.
 */
package se.fennotra.app

import android.util.Base64
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J24 and J25: an own voice and OCR, run by onnxruntime on small models the test writes. */
@RunWith(RobolectricTestRunner::class)
class OwnModelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val bridge = registeredAppBridge()

    @Test
    fun anOwnVoiceIsAddedThenSpeaks() {
        // Sound = the phoneme ids times the sum of the scales; 1.2 MB, over the 1 MiB a voice must have.
        val model = Onnx.model(1_200_000, listOf("input" to 7, "input_lengths" to 7, "scales" to 1), "audio",
            Onnx.node("Cast", "input", out = "f", int = "to" to 1), Onnx.node("ReduceSum", "scales", out = "s", int = "keepdims" to 0),
            Onnx.node("Mul", "f", "s", out = "audio"))
        val id = bridge.ownVoiceBegin("""{"name":"Min röst","lang":"sv","config":"{\"audio\":{\"sample_rate\":22050}}"}""")
        // Steps of 600 000 bytes give two uploads for the 1 200 000-byte model, 0 until 600 000
        // and 600 000 until 1 200 000; minOf keeps a last, shorter piece inside the array.
        for (piece in model.indices step 600_000) {
            assertTrue(bridge.ownVoiceAppend(id, Base64.encodeToString(model.copyOfRange(piece, minOf(model.size, piece + 600_000)), Base64.NO_WRAP)))
        }
        assertTrue(JSONObject(bridge.ownVoiceFinish(id, model.size.toLong())).getBoolean("ok"))
        assertEquals(id, JSONArray(bridge.ownVoiceList()).getJSONObject(0).getString("id"))
        assertEquals("""{"audio":{"sample_rate":22050}}""", bridge.ownVoiceConfig(id))

        // The scales sum to 1 + 1 + 0.5 = 2.5, and "input" is cast to float, so ids 1 to 4 come
        // out as 2.5, 5, 7.5 and 10.
        val job = bridge.ownVoiceStart("""{"voice":"$id","ids":[1,2,3,4],"scales":[1,1,0.5]}""")
        val said = JSONObject(awaited { bridge.ownVoiceResult(job) })
        // The result's base64 holds little-endian 32-bit floats; only the first four are read, one
        // per phoneme id.
        val sound = FloatArray(4).also { ByteBuffer.wrap(Base64.decode(said.getString("base64"), 0)).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it) }
        assertArrayEquals(floatArrayOf(2.5f, 5f, 7.5f, 10f), sound, 0f)
    }

    @Test
    fun aSnippetAndAPageAreReadOnceTheModelsAreInPlace() {
        val rec = Ocr.RECOGNISERS.getValue(Ocr.recogniserFor("en")!!)
        // Before any file is in place, the count of missing models is above zero.
        assertTrue(JSONObject(bridge.ocrModels("en", false)).getLong("missing") > 0)
        // The download's size and hash pins keep any but the real models out, so models of the pinned
        // sizes are put where a finished download lands: the detector marks dark pixels, the reader
        // reads a dark column as the alphabet's first letter.
        val dir = File(app.noBackupFilesDir, "ocr-models").apply { mkdirs() }
        File(dir, Ocr.DETECTOR.sha256).writeBytes(Onnx.model(Ocr.DETECTOR.bytes.toInt(), listOf("x" to 1), "heat",
            Onnx.node("ReduceMean", "x", out = "m", ints = "axes" to listOf(1)), Onnx.node("Neg", "m", out = "heat")))
        File(dir, rec.model.sha256).writeBytes(Onnx.model(rec.model.bytes.toInt(), listOf("x" to 1), "p",
            Onnx.node("ReduceMin", "x", out = "m", ints = "axes" to listOf(1, 2), int = "keepdims" to 0),
            Onnx.node("Unsqueeze", "m", out = "u", ints = "axes" to listOf(2)), Onnx.node("Neg", "u", out = "n"),
            Onnx.node("Concat", "u", "n", out = "p", int = "axis" to 2)))
        // "I", a newline, bytes − 3 filler letters and a final newline add up to 1 + 1 + (bytes −
        // 3) + 1, exactly the pinned size, with "I" as the first line.
        File(dir, rec.dict.sha256).writeText("I\n" + "x".repeat(rec.dict.bytes.toInt() - 3) + "\n")
        assertEquals(0, JSONObject(bridge.ocrModels("en", false)).getLong("missing"))

        // A dark bar on white.
        val picture = BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB)
        // Pixels with x in 30..89 and y in 20..39 are set to RGB 0, black; all others are white.
        for (x in 0 until 120) for (y in 0 until 60) picture.setRGB(x, y, if (x in 30..89 && y in 20..39) 0 else 0xffffff)
        val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        val image = "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)

        val snippet = bridge.ocrReadStart("en", image)
        val line = JSONObject(awaited { bridge.ocrReadResult(snippet) }).getJSONArray("lines").getJSONObject(0)
        assertEquals("I", line.getString("text"))
        val quad = line.getJSONArray("quad")
        // The quad's first corner must lie left of x 30 and its third right of x 89, so the line's
        // box spans the whole bar.
        assertTrue(quad.getJSONArray(0).getDouble(0) < 30 && quad.getJSONArray(2).getDouble(0) > 89)
        val page = bridge.ocrPageStart("en", image, false)
        val read = JSONObject(awaited { bridge.ocrReadResult(page) }).getJSONArray("lines").getJSONObject(0)
        // A page read also splits each line into "chars", and the first one must be the same "I".
        assertEquals("I", read.getJSONArray("chars").getJSONObject(0).getString("c"))
    }
}

/** Small ONNX models written by hand in protobuf's wire format (opset 12). */
private object Onnx {
    private class Pb {
        val out = ByteArrayOutputStream()
        /**
         * Writes seven bits at a time, low bits first, with 0x80 set on every byte but the last;
         * for example 300 becomes 0xAC 0x02. ushr treats a negative value as unsigned, so the loop
         * still ends.
         */
        fun varint(v: Long) = apply { var x = v; while (x and 0x7fL.inv() != 0L) { out.write(((x and 0x7f) or 0x80).toInt()); x = x ushr 7 }; out.write(x.toInt()) }
        /**
         * The tag is the field number shifted left by three, with wire type 0 (varint) in the low
         * bits.
         */
        fun int(field: Int, v: Long) = varint((field shl 3).toLong()).varint(v)
        /**
         * Wire type 2, length-delimited: the tag, then the length as a varint, then the raw bytes.
         */
        fun bytes(field: Int, b: ByteArray) = varint((field shl 3 or 2).toLong()).varint(b.size.toLong()).apply { out.write(b) }
        fun text(field: Int, s: String) = bytes(field, s.toByteArray())
        /**
         * The child's bytes are copied at this call, so the child must be complete before it is
         * passed in.
         */
        fun msg(field: Int, m: Pb) = bytes(field, m.out.toByteArray())
    }

    /**
     * NodeProto fields: 1 input, 2 output, 4 op_type, 5 attribute; in an attribute, 1 is the name,
     * 3 an int, 8 the ints, and 20 the type (2 for INT, 7 for INTS). Pb is private to Onnx, so the
     * node leaves as Any and model casts it back.
     */
    fun node(op: String, vararg inputs: String, out: String, int: Pair<String, Long>? = null, ints: Pair<String, List<Long>>? = null): Any =
        Pb().apply {
            inputs.forEach { text(1, it) }
            text(2, out).text(4, op)
            int?.let { msg(5, Pb().text(1, it.first).int(3, it.second).int(20, 2)) }
            ints?.let { (name, values) -> msg(5, Pb().text(1, name).apply { values.forEach { int(8, it) } }.int(20, 7)) }
        }

    /** A model of exactly [size] bytes, padded with its doc string; [inputs] are (name, element type). */
    fun model(size: Int, inputs: List<Pair<String, Long>>, output: String, vararg nodes: Any): ByteArray {
        // A ValueInfoProto: name in field 1, then type (2), tensor_type (1) and elem_type (1),
        // with no shape.
        fun value(name: String, type: Long) = Pb().text(1, name).msg(2, Pb().msg(1, Pb().int(1, type)))
        // GraphProto fields: nodes in 1 and the name "g" in 2, with inputs in 11 and the single
        // output in 12, typed 1 (float).
        val graph = Pb().apply { nodes.forEach { msg(1, it as Pb) } }.text(2, "g")
        inputs.forEach { graph.msg(11, value(it.first, it.second)) }
        graph.msg(12, value(output, 1))
        // ModelProto with ir_version 7 in field 1, opset_import in field 8 (empty domain, version
        // 12) and the graph in field 7.
        val bare = Pb().int(1, 7).msg(8, Pb().text(1, "").int(2, 12)).msg(7, graph).out.toByteArray()
        // The room left for the doc string's length varint and text, once the one-byte tag of
        // field 6 is taken off.
        val pad = size - bare.size - 1
        // Finds the longest text whose length varint plus the text fill pad exactly. Pad 200 gives
        // 198, since 198 needs a two-byte varint. With pad 129 no length fits (127 gives 128, 128
        // gives 130), and first throws.
        val length = (pad downTo 0).first { it + Pb().varint(it.toLong()).out.size() == pad }
        // The doc string (field 6) goes after the graph; protobuf reads fields in any order.
        return Pb().apply { out.write(bare) }.text(6, " ".repeat(length)).out.toByteArray()
    }
}
