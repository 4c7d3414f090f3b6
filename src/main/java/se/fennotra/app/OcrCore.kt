/*
 * Turns a photo into model-ready tensors and turns model output back into page boxes and text.
 * detectionInput shrinks and normalises the whole picture; boxesFrom reads the detector's
 * probability map, in that input's grid, into rotated quads, which toPage maps back with the
 * stored scale factors and readingOrder sorts. Each quad is then cut out by lineInput, or by
 * subtitleInput for outlined bright text, as a 48-row strip whose width follows the quad's aspect.
 * ctcDecode turns recogniser output into glyphs with positions along the line, and withSpaces can
 * copy word breaks from a second reading. All state is per call: scratch arrays and stacks.
 */
package se.fennotra.app

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sqrt

/** Pre- and post-processing around a text detector and a text recogniser. */
object OcrCore {

    /**
     * Pixels are packed ARGB ints in row-major order, so pixel (x, y) sits at y * width + x; only
     * the three colour bytes are ever read.
     */
    class Picture(val pixels: IntArray, val width: Int, val height: Int)

    /** Row-major, channel-first float tensor, ready for the model. */
    class DetectionInput(val data: FloatArray, val width: Int, val height: Int,
                         val scaleX: Double, val scaleY: Double)

    /**
     * A pixel joins a detection blob only when its probability is strictly greater than this.
     */
    private const val PIXEL_THRESHOLD = 0.3
    /**
     * A blob is kept only when its mean probability over all its pixels is at least this.
     */
    private const val BOX_THRESHOLD = 0.6
    /**
     * After growing, a box whose shorter side is below MIN_SIDE + 2, that is 5, is dropped.
     */
    private const val MIN_SIDE = 3
    /**
     * Growth distance is area times this ratio over perimeter, added on every side; see boxesFrom.
     */
    private const val UNCLIP_RATIO = 1.5
    /**
     * Default cap on the longer side of the detector input; smaller pictures are never enlarged by
     * the ratio, only rounded to the step.
     */
    const val DETECT_MAX_SIDE = 1600
    /**
     * Detector input sides are multiples of this, and never smaller than one step.
     */
    private const val DETECT_STEP = 32

    /**
     * Index 0 is applied to the first output plane, which holds blue, then green, then red.
     */
    private val DET_MEAN = doubleArrayOf(0.485, 0.456, 0.406) // ImageNet statistics
    private val DET_STD = doubleArrayOf(0.229, 0.224, 0.225)
    /**
     * With mean and std of 0.5, a channel value of 0..1 maps to -1..1 for the recogniser.
     */
    private val REC_MEAN = doubleArrayOf(0.5, 0.5, 0.5)
    private val REC_STD = doubleArrayOf(0.5, 0.5, 0.5)

    /** One 8-bit channel of an ARGB pixel; channel 0 is red. */
    private fun channel(img: Picture, x: Int, y: Int, c: Int): Int =
        (img.pixels[y * img.width + x] shr (16 - 8 * c)) and 0xFF

    /** Bilinear sample clamped to the image, in 8-bit intensity; 255 when fully outside. */
    private fun bilinear(img: Picture, x: Double, y: Double, c: Int): Double {
        // Positions put pixel centres on integer coordinates, so anything more than half a pixel
        // beyond the edge is treated as white.
        val w = img.width
        val h = img.height
        if (x < -0.5 || y < -0.5 || x > w - 0.5 || y > h - 0.5) return 255.0
        // Inside that half-pixel band the position is clamped to the outer centres, so edge pixels
        // are repeated rather than blended with white.
        val cx = min(max(x, 0.0), (w - 1).toDouble())
        val cy = min(max(y, 0.0), (h - 1).toDouble())
        val x0 = floor(cx).toInt()
        val y0 = floor(cy).toInt()
        // x1 and y1 are clamped so the last row or column blends with itself; e.g. x = 2.25 gives
        // x0 = 2, x1 = 3, fx = 0.25.
        val x1 = min(x0 + 1, w - 1)
        val y1 = min(y0 + 1, h - 1)
        val fx = cx - x0
        val fy = cy - y0
        val top = channel(img, x0, y0, c) * (1 - fx) + channel(img, x1, y0, c) * fx
        val bottom = channel(img, x0, y1, c) * (1 - fx) + channel(img, x1, y1, c) * fx
        return top * (1 - fy) + bottom * fy
    }

    /**
     * Minification: an [taps]x[taps] grid of bilinear samples inside each output
     * pixel's footprint, averaged and normalised; the planes are in blue, green,
     * red order.
     */
    private fun resample(
        img: Picture, outW: Int, outH: Int, taps: Int,
        mean: DoubleArray, std: DoubleArray,
        toSource: (Double, Double, DoubleArray) -> Unit
    ): FloatArray {
        val plane = outW * outH
        val out = FloatArray(plane * 3)
        // Every output pixel averages taps squared samples; taps 2 places them at offsets -0.25
        // and +0.25 around the pixel centre on each axis.
        val n = (taps * taps).toDouble()
        val pos = DoubleArray(2) // no per-sample garbage
        for (y in 0 until outH) for (x in 0 until outW) {
            var r = 0.0
            var g = 0.0
            var b = 0.0
            for (sy in 0 until taps) for (sx in 0 until taps) {
                // toSource writes the source x and y for this sample into pos[0] and pos[1].
                toSource(x + (sx + 0.5) / taps - 0.5, y + (sy + 0.5) / taps - 0.5, pos)
                r += bilinear(img, pos[0], pos[1], 0)
                g += bilinear(img, pos[0], pos[1], 1)
                b += bilinear(img, pos[0], pos[1], 2)
            }
            val i = y * outW + x
            // Planes are written blue, green, red, each normalised by the mean and std at the same
            // index.
            out[i] = (((b / n / 255.0) - mean[0]) / std[0]).toFloat()
            out[plane + i] = (((g / n / 255.0) - mean[1]) / std[1]).toFloat()
            out[2 * plane + i] = (((r / n / 255.0) - mean[2]) / std[2]).toFloat()
        }
        return out
    }

    /** Samples per axis for a given shrink factor, from 1 to 4. */
    private fun tapsFor(shrink: Double): Int =
        max(1, min(4, ceil(shrink - 0.25).toInt()))

    /** Overflow-safe hypotenuse: scaled by the longer side, summed with compensation. */
    private fun hypot(x: Double, y: Double): Double {
        val ax = abs(x)
        val ay = abs(y)
        // Dividing by the longer side keeps both squared ratios in 0..1, so large inputs cannot
        // overflow; e.g. (3, 4) gives ratios 0.75 and 1, sum 1.5625, root 1.25, times 4 is 5.
        val scale = max(ax, ay)
        // Both sides zero would divide zero by zero, so that case returns 0 directly.
        if (scale == 0.0) return 0.0
        var sum = 0.0
        var compensation = 0.0
        for (v in doubleArrayOf(ax, ay)) {
            val ratio = v / scale
            // compensation carries the rounding error lost in the previous addition and subtracts
            // it from the next term.
            val term = ratio * ratio - compensation
            val next = sum + term
            compensation = next - sum - term
            sum = next
        }
        return sqrt(sum) * scale
    }

    /** Rounds halves up, like JavaScript's Math.round. */
    private fun jsRound(x: Double): Int = floor(x + 0.5).toInt()

    /**
     * Scales the picture so its longer side is at most [maxSide], to multiples of
     * [DETECT_STEP], and normalises it for the detector.
     */
    fun detectionInput(img: Picture, maxSide: Int = DETECT_MAX_SIDE): DetectionInput {
        // ratio never exceeds 1, so the picture is only ever shrunk; e.g. 4000x3000 with a 1600
        // cap gives 0.4.
        val ratio = min(1.0, maxSide.toDouble() / max(img.width, img.height))
        // Nearest multiple of DETECT_STEP, at least one step.
        val w = max(DETECT_STEP, jsRound(img.width * ratio / DETECT_STEP) * DETECT_STEP)
        // Continuing the example, 3000 * 0.4 / 32 = 37.5 rounds up to 38, so the height is 1216
        // and the width 1600; a 20x10 picture becomes 32x32.
        val h = max(DETECT_STEP, jsRound(img.height * ratio / DETECT_STEP) * DETECT_STEP)
        // scaleX and scaleY are source pixels per input pixel, here 2.5 and about 2.47; toPage
        // multiplies detector coordinates by them to reach the photo.
        val scaleX = img.width.toDouble() / w
        val scaleY = img.height.toDouble() / h
        // The larger shrink decides the sample count, so 2.5 gives 3x3 samples per pixel, and any
        // enlargement gives one.
        val taps = tapsFor(max(scaleX, scaleY))

        val mean = DET_MEAN
        val std = DET_STD
        val plane = w * h
        val data = FloatArray(plane * 3)
        val n = (taps * taps).toDouble()
        for (y in 0 until h) for (x in 0 until w) {
            var r = 0.0
            var g = 0.0
            var b = 0.0
            for (sy in 0 until taps) for (sx in 0 until taps) {
                // Adding 0.5, scaling and subtracting 0.5 aligns the pixel centres of both grids;
                // with taps 1 and scale 2.5, input x 0 samples source x 0.75.
                val sourceX = ((x + (sx + 0.5) / taps - 0.5) + 0.5) * scaleX - 0.5
                val sourceY = ((y + (sy + 0.5) / taps - 0.5) + 0.5) * scaleY - 0.5
                r += bilinear(img, sourceX, sourceY, 0)
                g += bilinear(img, sourceX, sourceY, 1)
                b += bilinear(img, sourceX, sourceY, 2)
            }
            val i = y * w + x
            // Blue goes into the first plane with the index-0 statistics, then green, then red, as
            // in resample.
            data[i] = (((b / n / 255.0) - mean[0]) / std[0]).toFloat()
            data[plane + i] = (((g / n / 255.0) - mean[1]) / std[1]).toFloat()
            data[2 * plane + i] = (((r / n / 255.0) - mean[2]) / std[2]).toFloat()
        }
        return DetectionInput(data = data, width = w, height = h, scaleX = scaleX, scaleY = scaleY)
    }

    /** A point in pixel space. */
    data class Point(val x: Double, val y: Double)

    /** A rotated rectangle: centre, side lengths and the unit vector of its width side. */
    private class Rect(
        val centerX: Double, val centerY: Double,
        val width: Double, val height: Double,
        val unitX: Double, val unitY: Double
    )

    /** Andrew's monotone chain — vertices of the hull in grid space. */
    private fun hull(points: List<Point>): List<Point> {
        /**
         * Sorting by x then y fixes where both chains start and end; fewer than three points come
         * back sorted without a hull step.
         */
        val p = points.sortedWith(compareBy({ it.x }, { it.y }))
        if (p.size < 3) return p
        fun build(seq: List<Point>): List<Point> {
            val h = ArrayList<Point>()
            for (pt in seq) {
                // Turns with a cross product of zero or less are popped, so collinear points and
                // duplicates are left out of the hull.
                while (h.size >= 2 && cross(h[h.size - 2], h[h.size - 1], pt) <= 0) h.removeAt(h.size - 1)
                h.add(pt)
            }
            return h
        }
        /**
         * Each half ends where the other starts, so dropping the last point of each avoids
         * repeating the two extreme points.
         */
        return build(p).dropLast(1) + build(p.asReversed()).dropLast(1)
    }

    /**
     * Twice the signed area of triangle o, a, b; positive when o, a, b turn counter-clockwise in
     * x-right, y-up axes.
     */
    private fun cross(o: Point, a: Point, b: Point) =
        (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)

    /**
     * Smallest-area enclosing rectangle (rotating calipers): the optimum has a
     * side flush with a hull edge, so only those orientations need trying.
     */
    private fun minAreaRect(poly: List<Point>): Rect? {
        // A lone point gives a zero-size rectangle with the x axis as its direction.
        if (poly.size == 1) return Rect(poly[0].x, poly[0].y, 0.0, 0.0, 1.0, 0.0)
        // best stays null only when every edge has zero length, such as a hull of repeated points;
        // boxesFrom then skips the blob.
        var best: Rect? = null
        var bestArea = Double.POSITIVE_INFINITY
        for (i in poly.indices) {
            val a = poly[i]
            val b = poly[(i + 1) % poly.size]
            val len = hypot(b.x - a.x, b.y - a.y)
            if (len == 0.0) continue
            val ux = (b.x - a.x) / len
            val uy = (b.y - a.y) / len
            var minX = Double.POSITIVE_INFINITY
            var maxX = Double.NEGATIVE_INFINITY
            var minY = Double.POSITIVE_INFINITY
            var maxY = Double.NEGATIVE_INFINITY
            for (p in poly) {
                // x is the projection on the edge direction and y on its perpendicular (-uy, ux),
                // so the extents give the rectangle's width and height in that frame.
                val x = p.x * ux + p.y * uy
                val y = -p.x * uy + p.y * ux
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
            val w = maxX - minX
            val h = maxY - minY
            val area = w * h
            // Strict less-than keeps the first edge among equal areas; for the axis-aligned hull
            // of a 4x1 run the first edge lies along x, giving width 4 and height 1.
            if (best == null || area < bestArea) {
                bestArea = area
                val cx = (minX + maxX) / 2
                val cy = (minY + maxY) / 2
                // Back from the rectangle's frame to grid space.
                best = Rect(cx * ux - cy * uy, cx * uy + cy * ux, w, h, ux, uy)
            }
        }
        return best
    }

    /** The four corners, starting at the one whose outgoing edge points most to the right. */
    private fun corners(r: Rect): List<Point> {
        // u and v are half the width and half the height along the rectangle's two axes, so each
        // corner is the centre plus or minus both.
        val ux = r.unitX * r.width / 2
        val uy = r.unitY * r.width / 2
        val vx = -r.unitY * r.height / 2
        val vy = r.unitX * r.height / 2
        val quad = listOf(
            Point(r.centerX - ux - vx, r.centerY - uy - vy),
            Point(r.centerX + ux - vx, r.centerY + uy - vy),
            Point(r.centerX + ux + vx, r.centerY + uy + vy),
            Point(r.centerX - ux + vx, r.centerY - uy + vy))
        // along gives the x part of each unit edge direction; the corner whose outgoing edge heads
        // most to the right starts the list, the first one winning ties.
        var top = 0
        for (i in 1 until 4) if (along(quad, i) > along(quad, top)) top = i
        // Rotating keeps the cyclic order; with unit (1, 0) the start is the smallest-x,
        // smallest-y corner, top-left in image axes.
        return List(4) { quad[(top + it) % 4] }
    }

    /**
     * A zero-length edge divides by 1 instead, which gives 0.
     */
    private fun along(q: List<Point>, i: Int): Double {
        val from = q[i]
        val to = q[(i + 1) % 4]
        val len = hypot(to.x - from.x, to.y - from.y)
        return (to.x - from.x) / (if (len == 0.0) 1.0 else len)
    }

    /** Top-left, top-right, bottom-right, bottom-left, from the two leftmost and two rightmost corners. */
    fun acrossOrder(quad: List<Point>): List<Point> {
        // Ties in x are broken by y, so the split into two left and two right corners is
        // deterministic.
        val byX = quad.sortedWith(compareBy({ it.x }, { it.y }))
        val left = byX.take(2).sortedBy { it.y }
        val right = byX.drop(2).sortedBy { it.y }
        // Within each pair the smaller y is taken as the top, since image y grows downwards.
        return listOf(left[0], right[0], right[1], left[1])
    }

    /** Groups the probabilities into blobs, then fits one quad to each. */
    fun boxesFrom(prob: FloatArray, width: Int, height: Int): List<List<Point>> {
        val seen = IntArray(width * height) // 0 = not yet component-labelled
        val boxes = ArrayList<List<Point>>()
        // The flood fill uses one explicit stack instead of recursion; it is empty again after
        // each component.
        val stack = IntArrayStack()
        // Leftmost and rightmost pixel per row, reused across components;
        // linked maps keep the rows in visiting order.
        val mins = LinkedHashMap<Int, Int>()
        val maxs = LinkedHashMap<Int, Int>()
        // Component ids start at 1, so 0 in seen always means unlabelled.
        var component = 0
        for (start in prob.indices) {
            if (seen[start] != 0 || prob[start] <= PIXEL_THRESHOLD) continue
            component++
            seen[start] = component
            stack.push(start)
            mins.clear()
            maxs.clear()
            var area = 0
            var probSum = 0.0
            while (stack.size > 0) {
                val index = stack.pop()
                // x and y come from the flat row-major index.
                val x = index % width
                val y = index / width
                area++
                probSum += prob[index]
                mins[y] = minOf(mins[y] ?: x, x)
                maxs[y] = maxOf(maxs[y] ?: x, x)
                // All eight neighbours are visited, so diagonal touches join a blob; a pixel is
                // labelled when pushed, so it is pushed at most once.
                for (dy in -1..1) {
                    val ny = y + dy
                    if (ny < 0 || ny >= height) continue
                    for (dx in -1..1) {
                        val nx = x + dx
                        if (nx < 0 || nx >= width) continue
                        val ni = ny * width + nx
                        if (seen[ni] == 0 && prob[ni] > PIXEL_THRESHOLD) {
                            seen[ni] = component
                            stack.push(ni)
                        }
                    }
                }
            }
            // Too small or too faint to be text.
            if (area < 3 * 3 || probSum / area < BOX_THRESHOLD) continue

            // Only the ends of each row can lie on the hull, so keep only those.
            val frontier = ArrayList<Point>()
            // Each pixel counts as a unit square: a row's leftmost pixel adds corners at x and its
            // rightmost at x + 1; a run x 2..5 on row 7 gives (2,7), (2,8), (6,7), (6,8), a 4x1
            // rectangle.
            for ((y, left) in mins) {
                frontier.add(Point(left.toDouble(), y.toDouble()))
                frontier.add(Point(left.toDouble(), y + 1.0))
            }
            for ((y, right) in maxs) {
                frontier.add(Point(right + 1.0, y.toDouble()))
                frontier.add(Point(right + 1.0, y + 1.0))
            }
            // A null rectangle skips the blob.
            val rect = minAreaRect(hull(frontier)) ?: continue
            // Rectangles thinner than 2 grid pixels are dropped before growing.
            if (min(rect.width, rect.height) < 2.0) continue

            // d is area times UNCLIP_RATIO over perimeter; e.g. 40x10 gives 400 * 1.5 / 100 = 6,
            // so the grown box is 52x22 with the same centre and direction.
            val d = rect.width * rect.height * UNCLIP_RATIO / ((rect.width + rect.height) * 2)
            val grown = Rect(rect.centerX, rect.centerY,
                rect.width + 2 * d, rect.height + 2 * d, rect.unitX, rect.unitY)
            // A grown box with a side under MIN_SIDE + 2 is dropped.
            if (min(grown.width, grown.height) < MIN_SIDE + 2) continue
            // The quad stays in detector-input coordinates; toPage maps it to the photo.
            boxes.add(corners(grown))
        }
        return boxes
    }

    /** Into the original photo's pixel grid, clamped to it. */
    fun toPage(quad: List<Point>, scaleX: Double, scaleY: Double,
               width: Int, height: Int): List<Point> = quad.map {
        // Corners are pixel-edge coordinates, so they are clamped to 0..width and 0..height
        // inclusive rather than to the last pixel index.
        Point(min(max(it.x * scaleX, 0.0), width.toDouble()),
              min(max(it.y * scaleY, 0.0), height.toDouble()))
    }

    private fun dist(a: Point, b: Point) = hypot(b.x - a.x, b.y - a.y)

    /** True when the quad's sides are at least [ratio] times as long as its top and bottom. */
    fun isVertical(quad: List<Point>, ratio: Double = VERTICAL_RATIO): Boolean {
        // Corners are taken as top-left, top-right, bottom-right, bottom-left, so a-d and b-c are
        // the sides; sides 30 and 28 with top 15 give 30 >= 22.5, vertical.
        val (a, b, c, d) = quad
        return max(dist(a, d), dist(b, c)) >= ratio * max(dist(a, b), dist(d, c))
    }

    /** A rotated crop: the quad is read along one long side, [width] pixels wide. */
    class LineInput(val data: FloatArray, val width: Int)

    /**
     * The quad's reading axis and thickness; a vertical line is read from its
     * second corner towards its third. [width] keeps the aspect ratio at a
     * height of 48, between 8 and 3200.
     */
    private class LineFrame(quad: List<Point>, vertical: Boolean) {
        /**
         * A horizontal line runs from corner 0 to corner 1 with corner 3 across; a vertical one
         * runs from corner 1 to corner 2 with corner 0 across.
         */
        val origin = quad[if (vertical) 1 else 0]
        private val end = quad[if (vertical) 2 else 1]
        private val side = quad[if (vertical) 0 else 3]
        val alongX = end.x - origin.x
        val alongY = end.y - origin.y
        val acrossX = side.x - origin.x
        val acrossY = side.y - origin.y
        /**
         * Thickness is at least 1, so the width division is always defined.
         */
        val thickness = max(1.0, hypot(acrossX, acrossY))
        /**
         * A 300-long, 30-thick line gives 48 * 300 / 30 = 480; smaller or larger results are
         * clamped to 8 and 3200.
         */
        val width = max(8, min(MAX_LINE_WIDTH, jsRound(LINE_HEIGHT * max(1.0, hypot(alongX, alongY)) / thickness)))
    }

    /**
     * Samples the quad into a 48-row strip of frame.width columns, so slanted lines come out
     * straight, normalised for the recogniser with blue first.
     */
    fun lineInput(img: Picture, quad: List<Point>, vertical: Boolean = false): LineInput {
        val frame = LineFrame(quad, vertical)
        val w = frame.width
        // Shrink is thickness over 48 rows, so a 100-pixel-thick line gets ceil(1.83) = 2, that is
        // 2x2 samples.
        val taps = tapsFor(frame.thickness / LINE_HEIGHT)

        val mean = REC_MEAN
        val std = REC_STD
        val plane = w * LINE_HEIGHT
        val data = FloatArray(plane * 3)
        val n = (taps * taps).toDouble()
        for (y in 0 until LINE_HEIGHT) for (x in 0 until w) {
            var r = 0.0
            var g = 0.0
            var b = 0.0
            for (sy in 0 until taps) for (sx in 0 until taps) {
                val u = (x + (sx + 0.5) / taps - 0.5 + 0.5) / w      // 0..1 along the line
                val v = (y + (sy + 0.5) / taps - 0.5 + 0.5) / LINE_HEIGHT   // 0..1 down its thickness
                // Quad corners are pixel-edge coordinates while bilinear puts pixel centres on
                // integers, hence the 0.5 subtracted.
                val sourceX = frame.origin.x + u * frame.alongX + v * frame.acrossX - 0.5
                val sourceY = frame.origin.y + u * frame.alongY + v * frame.acrossY - 0.5
                r += bilinear(img, sourceX, sourceY, 0)
                g += bilinear(img, sourceX, sourceY, 1)
                b += bilinear(img, sourceX, sourceY, 2)
            }
            val i = y * w + x
            data[i] = (((b / n / 255.0) - mean[0]) / std[0]).toFloat()
            data[plane + i] = (((g / n / 255.0) - mean[1]) / std[1]).toFloat()
            data[2 * plane + i] = (((r / n / 255.0) - mean[2]) / std[2]).toFloat()
        }
        return LineInput(data, w)
    }

    /** Luma below which a pixel counts as outline, and above which as paint. */
    private const val OUTLINE_LUMA = 90f
    /**
     * A patch counts as outlined when any pixel within two pixels of it is darker than
     * OUTLINE_LUMA; see patchLooks.
     */
    private const val PAINT_LUMA = 175f

    private class Looks(val sat: Double, val cx: Double, val cy: Double, val outlined: Boolean)
    /**
     * looks is null for a patch touching the canvas border, and such a patch is never kept.
     */
    private class Patch(val pixels: IntArray, val edge: Boolean, val looks: Looks?)

    /** Largest saturation difference from the typical outlined patch that still counts as text. */
    private const val PAINT_SATURATION = 0.25
    /**
     * Luma at or below PAINT_DARK becomes white and at or above PAINT_LIGHT black, shading
     * linearly in between.
     */
    private const val PAINT_DARK = 90.0
    private const val PAINT_LIGHT = 200.0

    /** Blank border around a subtitle line, as a share of the line height. */
    private const val SUBTITLE_MARGIN = 0.16666666666666666

    /** A line crop redrawn as dark ink on white from its outlined bright text. */
    fun subtitleInput(img: Picture, quad: List<Point>): LineInput {
        val frame = LineFrame(quad, false)
        val width = frame.width
        // margin is 48 / 6 = 8, so the canvas is the strip width plus 16 columns by 64 rows.
        val margin = jsRound(LINE_HEIGHT * SUBTITLE_MARGIN)
        val canvasW = width + 2 * margin
        val canvasH = LINE_HEIGHT + 2 * margin
        val taps = tapsFor(frame.thickness / LINE_HEIGHT)

        // Colour crop with the margin on every side, rounded to 8 bits.
        val rgb = IntArray(canvasW * canvasH * 3)
        val sum = DoubleArray(3) // no per-pixel garbage
        for (y in 0 until canvasH) for (x in 0 until canvasW) {
            sum.fill(0.0)
            for (sy in 0 until taps) for (sx in 0 until taps) {
                // Canvas x runs from -margin to width + margin in strip units, so the margin
                // samples beyond the quad, where bilinear may return white off the picture.
                val u = (x - margin + (sx + 0.5) / taps) / width
                val v = (y - margin + (sy + 0.5) / taps) / LINE_HEIGHT
                val sx0 = frame.origin.x + u * frame.alongX + v * frame.acrossX - 0.5
                val sy0 = frame.origin.y + u * frame.alongY + v * frame.acrossY - 0.5
                for (c in 0..2) sum[c] += bilinear(img, sx0, sy0, c)
            }
            // rgb holds three rounded 8-bit values per canvas pixel, red then green then blue,
            // which paintOf reads.
            for (c in 0..2) rgb[(y * canvasW + x) * 3 + c] = clamped(sum[c] / (taps * taps))
        }

        // The same grey map goes into every channel.
        val paint = paintOf(rgb, canvasW, canvasH, margin)
        // Only the central width by 48 part is copied out; the margin only lets paintOf see
        // patches around the line.
        val plane = width * LINE_HEIGHT
        val data = FloatArray(plane * 3)
        for (y in 0 until LINE_HEIGHT) for (x in 0 until width) {
            // 0..255 maps to -1..1 as with REC_MEAN and REC_STD: white 255 gives 1, full ink 0
            // gives -1.
            val d = (paint[(y + margin) * canvasW + x + margin] / 127.5 - 1).toFloat()
            val i = y * width + x
            data[i] = d; data[plane + i] = d; data[2 * plane + i] = d
        }
        return LineInput(data, width)
    }

    /** Rounded and clamped to 0..255. */
    private fun clamped(v: Double): Int = round(min(255.0, max(0.0, v))).toInt()

    /**
     * Grey map: pixels next to a kept bright, outlined patch are shaded by
     * inverted luma, so the text turns dark; everything else stays 255.
     */
    private fun paintOf(rgb: IntArray, w: Int, h: Int, margin: Int): IntArray {
        // Luma uses the BT.601 weights.
        val luma = FloatArray(w * h)
        for (i in luma.indices) {
            luma[i] = (rgb[3 * i] * 0.299 + rgb[3 * i + 1] * 0.587 + rgb[3 * i + 2] * 0.114).toFloat()
        }

        // label -1 means unvisited; otherwise it is the patch's index in patches.
        val label = IntArray(w * h) { -1 }
        val patches = ArrayList<Patch>()
        val flood = IntArrayStack()
        // flood is the work stack and grab records every popped pixel, giving the patch's pixel
        // list.
        val grab = IntArrayStack()
        for (start in luma.indices) {
            if (label[start] >= 0 || luma[start] <= PAINT_LUMA) continue
            val id = patches.size
            grab.clear()
            label[start] = id
            flood.push(start)
            var touchesEdge = false
            while (flood.size > 0) {
                val i = flood.pop()
                grab.push(i)
                val x = i % w
                val y = i / w
                if (x == 0 || y == 0 || x == w - 1 || y == h - 1) touchesEdge = true
                // Only four neighbours join a patch, unlike the eight-way detector blobs; -1 marks
                // a neighbour off the canvas.
                intArrayOf(if (x > 0) i - 1 else -1, if (x < w - 1) i + 1 else -1,
                           if (y > 0) i - w else -1, if (y < h - 1) i + w else -1).forEach {
                    if (it >= 0 && label[it] < 0 && luma[it] > PAINT_LUMA) {
                        label[it] = id; flood.push(it)
                    }
                }
            }
            val pixels = grab.toArray()
            // Patches touching the crop's border are background.
            val looks = if (touchesEdge) null else patchLooks(rgb, luma, pixels, w, h)
            patches.add(Patch(pixels, touchesEdge, looks))
        }

        // Median saturation of the outlined patches.
        val saturations = patches.mapNotNull {
            val l = it.looks
            // Only outlined, non-border patches of at least three pixels vote.
            if (l != null && l.outlined && it.pixels.size >= 3) l.sat else null
        }.sorted()
        // Index size shr 1 takes the middle entry, the upper one for an even count; with no votes
        // dominant falls back to 0.
        val dominant = if (saturations.isEmpty()) 0.0 else saturations[saturations.size shr 1]
        val keep = BooleanArray(patches.size) { id ->
            val l = patches[id].looks
            // A kept patch is outlined, close in saturation to the median, and has its centroid
            // inside the part subtitleInput copies out.
            l != null && l.outlined && abs(l.sat - dominant) <= PAINT_SATURATION &&
                l.cx >= margin && l.cx < w - margin && l.cy >= margin && l.cy < h - margin
        }

        // Shaded by luma rather than thresholded.
        val out = IntArray(w * h) { 255 }
        for (y in 0 until h) for (x in 0 until w) {
            var near = false
            // A pixel is inked when any pixel of its 3x3 neighbourhood belongs to a kept patch, so
            // the ring right next to a patch is included too.
            kernel@ for (yy in maxOf(0, y - 1)..minOf(h - 1, y + 1)) for (xx in maxOf(0, x - 1)..minOf(w - 1, x + 1)) {
                if (label[yy * w + xx] >= 0 && keep[label[yy * w + xx]]) { near = true; break@kernel }
            }
            if (near) {
                val i = y * w + x
                // Luma 145 gives ink 0.5 and 127.5, which round takes to 128; bright fill turns
                // dark and the dark outline turns white.
                val ink = min(1.0, max(0.0, (luma[i] - PAINT_DARK) / (PAINT_LIGHT - PAINT_DARK)))
                out[i] = clamped(255 - ink * 255)
            }
        }
        return out
    }

    /** Saturation and centroid of a patch, and whether a dark pixel lies within two pixels of it. */
    private fun patchLooks(rgb: IntArray, luma: FloatArray, pixels: IntArray, w: Int, h: Int): Looks {
        var r = 0L; var g = 0L; var b = 0L; var cx = 0L; var cy = 0L
        var outlined = false
        for (i in pixels) {
            r += rgb[3 * i]; g += rgb[3 * i + 1]; b += rgb[3 * i + 2]
            val x = i % w; val y = i / w
            cx += x; cy += y
            // The 5x5 search is skipped for all later pixels once one dark pixel is found, as
            // outlined never goes back to false.
            if (!outlined) loop@ for (yy in maxOf(0, y - 2)..minOf(h - 1, y + 2)) for (xx in maxOf(0, x - 2)..minOf(w - 1, x + 2)) {
                if (luma[yy * w + xx] < OUTLINE_LUMA) { outlined = true; break@loop }
            }
        }
        val hi = max(r, max(g, b))
        val lo = min(r, min(g, b))
        // Saturation is (max - min) / max of the channel totals, which equals that of the mean
        // colour; totals 200, 100, 100 give 0.5. pixels is never empty, since a patch holds its
        // start pixel.
        return Looks(if (hi == 0L) 0.0 else (hi - lo).toDouble() / hi,
                     cx.toDouble() / pixels.size, cy.toDouble() / pixels.size, outlined)
    }

    /**
     * Growable int stack: capacity doubles when full and is kept across clear, pop expects size >
     * 0, and toArray copies in push order.
     */
    private class IntArrayStack {
        private var a = IntArray(1024)
        var size = 0; private set
        fun push(v: Int) { if (size == a.size) a = a.copyOf(size * 2); a[size++] = v }
        fun pop() = a[--size]
        fun clear() { size = 0 }
        fun toArray() = a.copyOf(size)
    }

    /** A decoded character [c] spanning [a]..[b] as fractions of the line. */
    data class Glyph(val c: String, val a: Double, var b: Double)
    /**
     * text joins the glyphs; score is the mean best value at each glyph's first step.
     */
    class Decoded(val text: String, val score: Double, val chars: List<Glyph>)

    /** Greedy CTC decoding: best class per step, repeats merged, class 0 is the blank. */
    fun ctcDecode(probs: FloatArray, steps: Int, classes: Int, dict: List<String>): Decoded {
        val glyphs = ArrayList<Glyph>()
        var sum = 0.0
        /**
         * last is the class of the previous step and is reset by a blank, so a, a is one glyph
         * while a, blank, a is two.
         */
        var last = 0
        for (t in 0 until steps) {
            // probs is row-major, steps rows of classes values each.
            val row = t * classes
            var best = 0
            var bestValue = Float.NEGATIVE_INFINITY
            // Strict greater keeps the lowest class among equal values.
            for (c in 0 until classes) if (probs[row + c] > bestValue) { best = c; bestValue = probs[row + c] }
            last = if (best != 0 && best != last) {
                // Class k maps to dict[k - 1], and a class past the dictionary becomes a space;
                // with 10 steps a glyph at step 2 spans 0.2 to 0.3.
                glyphs.add(Glyph(if (best <= dict.size) dict[best - 1] else " ", t.toDouble() / steps, (t + 1.0) / steps))
                sum += bestValue
                best
            } else {
                // A repeat extends the current glyph's end, e.g. to 0.5 if it lasts through step
                // 4, without changing the score.
                if (best != 0 && glyphs.isNotEmpty()) glyphs[glyphs.size - 1].b = (t + 1.0) / steps
                best
            }
        }
        /**
         * An empty result has score 0.
         */
        return Decoded(glyphs.joinToString("") { it.c }, if (glyphs.isEmpty()) 0.0 else sum / glyphs.size, glyphs)
    }

    /** Copies word breaks from [clean] into [read] where both align the glyphs on either side. */
    fun withSpaces(read: Decoded, clean: Decoded): Decoded {
        // Spaces are set aside on both sides so only letters are aligned.
        val a = read.chars.filter { it.c != " " }
        val b = ArrayList<Glyph>()
        val breaks = HashSet<Int>()
        // breaks holds the index in b of each glyph followed by a space in clean; a leading space
        // is ignored.
        for (g in clean.chars) if (g.c != " ") b.add(g) else if (b.isNotEmpty()) breaks.add(b.size - 1)
        if (a.isEmpty() || b.isEmpty()) return read

        // The narrowest span of both readings, spaces included, sets the tolerance: glyphs match
        // when equal and their midpoints are within two such widths.
        val minWidth = (read.chars + clean.chars).minOf { it.b - it.a }
        fun mid(g: Glyph) = (g.a + g.b) / 2
        fun same(x: Glyph, y: Glyph) = x.c == y.c && abs(mid(x) - mid(y)) <= 2 * minWidth

        // Longest common subsequence of the two glyph rows.
        val grid = Array(a.size + 1) { IntArray(b.size + 1) }
        // grid[i][j] is the common-subsequence length of a from i and b from j, filled from the
        // end backwards.
        for (i in a.indices.reversed()) for (j in b.indices.reversed()) grid[i][j] =
            if (same(a[i], b[j])) grid[i + 1][j + 1] + 1 else max(grid[i + 1][j], grid[i][j + 1])
        val pairs = IntArray(a.size) { -1 }
        var i = 0; var j = 0
        while (i < a.size && j < b.size) {
            // The walk takes a match whenever it lies on an optimal path; pairs[i] is the matched
            // index in b, or -1.
            if (same(a[i], b[j]) && grid[i][j] == grid[i + 1][j + 1] + 1) { pairs[i] = j; i++; j++ }
            else if (grid[i + 1][j] >= grid[i][j + 1]) i++ else j++
        }

        val out = ArrayList<Glyph>()
        var prev: Glyph? = null
        var prevIndex = -1
        for (g in read.chars) {
            if (g.c == " ") { out.add(g); continue }
            // prevIndex is the previous non-space glyph's index in a, so prevIndex + 1 is g's;
            // nothing is added where read already has a space.
            if (prevIndex >= 0 && out[out.size - 1].c != " ") {
                val p = pairs[prevIndex]; val c = pairs[prevIndex + 1]
                // A space over the gap is added only when both neighbours matched consecutive
                // clean glyphs with a break between; read ab and clean a b at aligned positions
                // give a b.
                if (p >= 0 && c == p + 1 && breaks.contains(p)) out.add(Glyph(" ", prev!!.b, g.a))
            }
            out.add(g); prev = g; prevIndex++
        }
        // The score of read is kept.
        return Decoded(out.joinToString("") { it.c }, read.score, out)
    }

    /** Top to bottom, then left to right within a line. Returns the quads' indices. */
    fun readingOrder(quads: List<List<Point>>): List<Int> {
        // Each box keeps its top, bottom and left extents; only these are compared.
        class Box(val i: Int, val y0: Double, val y1: Double, val x0: Double)
        val boxes = quads.mapIndexed { index, quad ->
            Box(index, quad.minOf { it.y }, quad.maxOf { it.y }, quad.minOf { it.x })
        }.sortedWith(compareBy({ it.y0 }, { it.x0 })).toMutableList()
        // Insertion pass: each box moves left past predecessors while tops differ by less than
        // half the smaller height and it starts further left, stopping at the first pair that
        // stays.
        for (i in 0 until boxes.size - 1) for (j in i downTo 0) {
            val a = boxes[j]
            val b = boxes[j + 1]
            val height = min(a.y1 - a.y0, b.y1 - b.y0)
            // Tops 10 and 14 with heights 20 and left edges 200 then 50: 4 < 10 and 50 < 200, so
            // the box at 50 is read first.
            if (abs(b.y0 - a.y0) < height / 2 && b.x0 < a.x0) {
                boxes[j] = b; boxes[j + 1] = a
            } else break
        }
        return boxes.map { it.i }
    }

    /**
     * Flip only the RTL characters; Latin, digits and punctuation already read
     * left-to-right.
     */
    fun reverseRtl(text: String): String {
        val words = ArrayList<String>()
        val rtl = StringBuilder()
        var index = 0
        // Code points are read whole, so a surrogate pair is one two-char string and never counts
        // as plain.
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val ch = String(Character.toChars(codePoint))
            index += Character.charCount(codePoint)
            val first = ch[0]
            // Plain means an ASCII letter, digit or one of the listed marks; runs of these stay
            // together, and each other code point is its own piece.
            val plain = ch.length == 1 &&
                (first in 'a'..'z' || first in 'A'..'Z' || first in '0'..'9' || " :*./%+-".contains(first))
            if (plain) rtl.append(ch) else {
                if (rtl.isNotEmpty()) words.add(rtl.toString()); words.add(ch); rtl.clear()
            }
        }
        if (rtl.isNotEmpty()) words.add(rtl.toString())
        // Only piece order is reversed: pieces p, q, " 12" for two non-plain letters come out as "
        // 12", q, p, with the run itself unchanged.
        return words.asReversed().joinToString("")
    }

    /** One entry per line; a trailing empty line is dropped, inner empty lines are kept. */
    fun readDict(text: String): List<String> {
        // Carriage returns are removed, so CRLF text gives the same entries; entry i is class i +
        // 1 in ctcDecode.
        val lines = text.replace("\r", "").split("\n")
        // Only the last piece may be dropped, and only when empty: "a\nb\n" gives a, b; "a\n\n"
        // gives a and one empty entry; empty text gives none.
        return lines.filterIndexed { index, line -> line.isNotEmpty() || index < lines.size - 1 }
    }

    /**
     * Strip height in LineFrame, lineInput and subtitleInput.
     */
    const val LINE_HEIGHT = 48
    /**
     * Same value as the width cap in LineFrame.
     */
    private const val MAX_LINE_WIDTH = 3200
    const val COLUMN_RATIO = 1.3
    /**
     * Same value as the default ratio of isVertical.
     */
    private const val VERTICAL_RATIO = 1.5
    const val DROP_SCORE = 0.5
}
