package com.dravivo.mlkit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.Base64;
import java.util.function.BiConsumer;

/**
 * MLKit class
 *
 * Utility class to translate between (multi-dimensional) arrays and InputStreams.
 *
 * All supported conversions store the values without any padding, as a single sequence (or InputStream).
 *
 * This class also provides utility methods for converting an InputStream to or from a Base64 String.
 */
public final class MLKit {

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, byte[] array) {
        // The one-dimensional target is wrapped in a byte[][] because reshape walks an Object[] at
        // the top level. The single inner row then receives every value in order.
        reshape(toByteArray(inputStream), new byte[][]{array});
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, byte[][] array) {
        // The whole stream is read into memory before copying, so the stream must end. It is not
        // closed here.
        reshape(toByteArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, byte[][][] array) {
        reshape(toByteArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, byte[][][][] array) {
        reshape(toByteArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, byte[][][][][] array) {
        reshape(toByteArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, byte[][][][][][] array) {
        reshape(toByteArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, byte[][][][][][][] array) {
        reshape(toByteArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, byte[][][][][][][][] array) {
        reshape(toByteArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, short[] array) throws IOException {
        // This is the only overload that declares IOException. Read failures still surface as
        // IllegalArgumentException from toByteArray.
        reshape(toShortArray(inputStream), new short[][]{array});
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, short[][] array) {
        // Each value takes 2 bytes, read big-endian. For example, the bytes 01 02 become the short
        // 258.
        reshape(toShortArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, short[][][] array) {
        reshape(toShortArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, short[][][][] array) {
        reshape(toShortArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, short[][][][][] array) {
        reshape(toShortArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, short[][][][][][] array) {
        reshape(toShortArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, short[][][][][][][] array) {
        reshape(toShortArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, short[][][][][][][][] array) {
        reshape(toShortArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, int[] array) {
        // Each int takes 4 bytes, read big-endian. For example, 16 bytes fill an int[4], or an
        // int[2][2] row by row.
        reshape(toIntArray(inputStream), new int[][]{array});
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, int[][] array) {
        reshape(toIntArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, int[][][] array) {
        reshape(toIntArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, int[][][][] array) {
        reshape(toIntArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, int[][][][][] array) {
        reshape(toIntArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, int[][][][][][] array) {
        reshape(toIntArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, int[][][][][][][] array) {
        reshape(toIntArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, int[][][][][][][][] array) {
        reshape(toIntArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, long[] array) {
        // Each long takes 8 bytes, so a long[3] target needs a stream of 24 bytes.
        reshape(toLongArray(inputStream), new long[][]{array});
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, long[][] array) {
        reshape(toLongArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, long[][][] array) {
        reshape(toLongArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, long[][][][] array) {
        reshape(toLongArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, long[][][][][] array) {
        reshape(toLongArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, long[][][][][][] array) {
        reshape(toLongArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, long[][][][][][][] array) {
        reshape(toLongArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, long[][][][][][][][] array) {
        reshape(toLongArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, float[] array) {
        // Floats are rebuilt from their 4-byte IEEE 754 bit patterns in big-endian order, so NaN
        // and infinity values pass through.
        reshape(toFloatArray(inputStream), new float[][]{array});
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, float[][] array) {
        reshape(toFloatArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, float[][][] array) {
        reshape(toFloatArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, float[][][][] array) {
        reshape(toFloatArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, float[][][][][] array) {
        reshape(toFloatArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, float[][][][][][] array) {
        reshape(toFloatArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, float[][][][][][][] array) {
        reshape(toFloatArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, float[][][][][][][][] array) {
        reshape(toFloatArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, double[] array) {
        // Doubles use 8 bytes each in big-endian order, which matches what toInputStream(double[])
        // writes.
        reshape(toDoubleArray(inputStream), new double[][]{array});
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, double[][] array) {
        reshape(toDoubleArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, double[][][] array) {
        reshape(toDoubleArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, double[][][][] array) {
        reshape(toDoubleArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, double[][][][][] array) {
        reshape(toDoubleArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, double[][][][][][] array) {
        reshape(toDoubleArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, double[][][][][][][] array) {
        reshape(toDoubleArray(inputStream), array);
    }

    /**
     * Copies the values from inputStream to array
     * @param inputStream InputStream representation of the data in array to read from
     * @param array target array to save values to
     */
    public static void toArray(InputStream inputStream, double[][][][][][][][] array) {
        reshape(toDoubleArray(inputStream), array);
    }

    /**
     * Translate a byte[] to an InputStream.
     * @param array byte[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(byte[] array) {
        // The last argument is the byte width of one element. It has to match the put method used
        // by the consumer, or the buffer allocated by createByteBuffer ends up the wrong size.
        return toInputStream(array, BYTE_PRIMITIVE_CONSUMER, 1);
    }

    /**
     * Translate a byte[] to an InputStream.
     * @param array byte[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(byte[][] array) {
        return toInputStream(array, BYTE_PRIMITIVE_CONSUMER, 1);
    }

    /**
     * Translate a byte[] to an InputStream.
     * @param array byte[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(byte[][][] array) {
        return toInputStream(array, BYTE_PRIMITIVE_CONSUMER, 1);
    }

    /**
     * Translate a byte[] to an InputStream.
     * @param array byte[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(byte[][][][] array) {
        return toInputStream(array, BYTE_PRIMITIVE_CONSUMER, 1);
    }

    /**
     * Translate a byte[] to an InputStream.
     * @param array byte[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(byte[][][][][] array) {
        return toInputStream(array, BYTE_PRIMITIVE_CONSUMER, 1);
    }

    /**
     * Translate a byte[] to an InputStream.
     * @param array byte[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(byte[][][][][][] array) {
        return toInputStream(array, BYTE_PRIMITIVE_CONSUMER, 1);
    }

    /**
     * Translate a byte[] to an InputStream.
     * @param array byte[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(byte[][][][][][][] array) {
        return toInputStream(array, BYTE_PRIMITIVE_CONSUMER, 1);
    }

    /**
     * Translate a byte[] to an InputStream.
     * @param array byte[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(byte[][][][][][][][] array) {
        return toInputStream(array, BYTE_PRIMITIVE_CONSUMER, 1);
    }

    /**
     * Translate a short[] to an InputStream.
     * @param array short[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(short[] array) {
        // Two bytes per short, written big-endian by putShort. For example, the short 258 is
        // written as 01 02.
        return toInputStream(array, SHORT_PRIMITIVE_CONSUMER, 2);
    }

    /**
     * Translate a short[] to an InputStream.
     * @param array short[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(short[][] array) {
        return toInputStream(array, SHORT_PRIMITIVE_CONSUMER, 2);
    }

    /**
     * Translate a short[] to an InputStream.
     * @param array short[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(short[][][] array) {
        return toInputStream(array, SHORT_PRIMITIVE_CONSUMER, 2);
    }

    /**
     * Translate a short[] to an InputStream.
     * @param array short[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(short[][][][] array)  {
        return toInputStream(array, SHORT_PRIMITIVE_CONSUMER, 2);
    }

    /**
     * Translate a short[] to an InputStream.
     * @param array short[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(short[][][][][] array) {
        return toInputStream(array, SHORT_PRIMITIVE_CONSUMER, 2);
    }

    /**
     * Translate a short[] to an InputStream.
     * @param array short[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(short[][][][][][] array) {
        return toInputStream(array, SHORT_PRIMITIVE_CONSUMER, 2);
    }

    /**
     * Translate a short[] to an InputStream.
     * @param array short[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(short[][][][][][][] array) {
        return toInputStream(array, SHORT_PRIMITIVE_CONSUMER, 2);
    }

    /**
     * Translate a short[] to an InputStream.
     * @param array short[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(short[][][][][][][][] array) {
        return toInputStream(array, SHORT_PRIMITIVE_CONSUMER, 2);
    }

    /**
     * Translate a int[] to an InputStream.
     * @param array int[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(int[] array) {
        // Four bytes per int. For example, an int[2][3] gives a capacity of 6 and a stream of 24
        // bytes, written row by row.
        return toInputStream(array, INT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a int[] to an InputStream.
     * @param array int[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(int[][] array) {
        return toInputStream(array, INT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a int[] to an InputStream.
     * @param array int[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(int[][][] array) {
        return toInputStream(array, INT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a int[] to an InputStream.
     * @param array int[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(int[][][][] array) {
        return toInputStream(array, INT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a int[] to an InputStream.
     * @param array int[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(int[][][][][] array) {
        return toInputStream(array, INT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a int[] to an InputStream.
     * @param array int[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(int[][][][][][] array) {
        return toInputStream(array, INT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a int[] to an InputStream.
     * @param array int[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(int[][][][][][][] array) {
        return toInputStream(array, INT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a int[] to an InputStream.
     * @param array int[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(int[][][][][][][][] array) {
        return toInputStream(array, INT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a long[] to an InputStream.
     * @param array long[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(long[] array) {
        // Eight bytes per long. A long[0] is allowed at this level and gives an empty stream.
        return toInputStream(array, LONG_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a long[] to an InputStream.
     * @param array long[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(long[][] array) {
        return toInputStream(array, LONG_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a long[] to an InputStream.
     * @param array long[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(long[][][] array) {
        return toInputStream(array, LONG_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a long[] to an InputStream.
     * @param array long[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(long[][][][] array) {
        return toInputStream(array, LONG_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a long[] to an InputStream.
     * @param array long[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(long[][][][][] array) {
        return toInputStream(array, LONG_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a long[] to an InputStream.
     * @param array long[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(long[][][][][][] array) {
        return toInputStream(array, LONG_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a long[] to an InputStream.
     * @param array long[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(long[][][][][][][] array) {
        return toInputStream(array, LONG_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a long[] to an InputStream.
     * @param array long[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(long[][][][][][][][] array) {
        return toInputStream(array, LONG_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a float[] to an InputStream.
     * @param array float[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(float[] array) {
        // Four bytes per float, the same width as int, so a float stream can be read back only
        // with the float overloads to keep the values.
        return toInputStream(array, FLOAT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a float[] to an InputStream.
     * @param array float[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(float[][] array) {
        return toInputStream(array, FLOAT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a float[] to an InputStream.
     * @param array float[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(float[][][] array) {
        return toInputStream(array, FLOAT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a float[] to an InputStream.
     * @param array float[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(float[][][][] array) {
        return toInputStream(array, FLOAT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a float[] to an InputStream.
     * @param array float[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(float[][][][][] array) {
        return toInputStream(array, FLOAT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a float[] to an InputStream.
     * @param array float[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(float[][][][][][] array) {
        return toInputStream(array, FLOAT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a float[] to an InputStream.
     * @param array float[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(float[][][][][][][] array) {
        return toInputStream(array, FLOAT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a float[] to an InputStream.
     * @param array float[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(float[][][][][][][][] array) {
        return toInputStream(array, FLOAT_PRIMITIVE_CONSUMER, 4);
    }

    /**
     * Translate a double[] to an InputStream.
     * @param array double[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(double[] array) {
        // Eight bytes per double. For example, a double[2][2] produces 32 bytes.
        return toInputStream(array, DOUBLE_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a double[] to an InputStream.
     * @param array double[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(double[][] array) {
        return toInputStream(array, DOUBLE_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a double[] to an InputStream.
     * @param array double[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(double[][][] array) {
        return toInputStream(array, DOUBLE_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a double[] to an InputStream.
     * @param array double[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(double[][][][] array) {
        return toInputStream(array, DOUBLE_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a double[] to an InputStream.
     * @param array double[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(double[][][][][] array) {
        return toInputStream(array, DOUBLE_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a double[] to an InputStream.
     * @param array double[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(double[][][][][][] array) {
        return toInputStream(array, DOUBLE_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a double[] to an InputStream.
     * @param array double[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(double[][][][][][][] array) {
        return toInputStream(array, DOUBLE_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate a double[] to an InputStream.
     * @param array double[] to translate to an InputStream
     * @return the InputStream of values from the provided array
     */
    public static InputStream toInputStream(double[][][][][][][][] array) {
        return toInputStream(array, DOUBLE_PRIMITIVE_CONSUMER, 8);
    }

    /**
     * Translate an array of any supported primitive type and dimension to an InputStream.
     * @param array array to translate to an InputStream
     * @param collector writes the primitive values of a one-dimensional array to the buffer
     * @param elementSize size in bytes of a single primitive value
     * @return the InputStream of values from the provided array
     */
    private static InputStream toInputStream(Object array, BiConsumer<Object, ByteBuffer> collector, int elementSize) {
        // This rejects null and non-array input before the capacity is computed.
        validateArray(array);
        // The size is fixed up front from the array's dimensions. For example, short[2][5] gives 2
        // * 5 * 2 = 20 bytes.
        ByteBuffer byteBuffer = createByteBuffer(array, elementSize);
        // The values are written depth-first, so the last index varies fastest. This is the same
        // order in which reshape fills the target later.
        collectToBuffer(array, collector, byteBuffer);
        // array() returns the whole backing array. That is valid because the buffer was allocated
        // exactly to the total size.
        return new ByteArrayInputStream(byteBuffer.array());
    }

    /**
     * Save an InputStream as Base64 String
     * @param inputStream InputStream to transform into a Base64 String
     * @return Base64 String representation of the provided InputStream
     */
    public static String toBase64(InputStream inputStream) {
        try {
            // This reads the stream to its end but does not close it. Closing is left to the
            // caller.
            return Base64.getEncoder().encodeToString(readAllBytes(inputStream));
        } catch (Exception e) {
            // Only the exception's text is kept in the message, and the cause is not attached.
            throw new IllegalArgumentException("Failed to read from InputStream: " + e);
        }
    }

    /**
     * Transform a Base64 String to an InputStream
     * @param string Base64 String to transform into an InputStream
     * @return InputStream representation of the provided Base64 String
     */
    public static InputStream fromBase64(String string) {
        // The basic decoder rejects line breaks and characters outside the Base64 alphabet with
        // IllegalArgumentException.
        return new ByteArrayInputStream(Base64.getDecoder().decode(string));
    }

    private static byte[] toByteArray(InputStream inputStream) {
        try {
            // Every read failure, including a null stream, is converted into
            // IllegalArgumentException, so the public toArray methods do not declare IOException.
            return readAllBytes(inputStream);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to read from InputStream: " + e);
        }
    }

    private static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        // The 8192-byte chunk only limits how much is read per call. The result grows in the
        // ByteArrayOutputStream until read returns -1.
        byte[] data = new byte[8192];
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }

    private static ByteBuffer toByteBuffer(InputStream inputStream) {
        // wrap uses the default big-endian order, which matches the order the writing ByteBuffer
        // uses in toInputStream.
        return ByteBuffer.wrap(toByteArray(inputStream));
    }

    private static short[] toShortArray(InputStream inputStream) {
        ByteBuffer byteBuffer = toByteBuffer(inputStream);
        // The integer division drops any partial element. For example, 5 bytes give room for 2
        // shorts.
        ShortBuffer shortBuffer = ShortBuffer.allocate(byteBuffer.array().length / 2);
        while (byteBuffer.hasRemaining()) {
            shortBuffer.put(byteBuffer.getShort());
        }
        return shortBuffer.array();
    }

    private static int[] toIntArray(InputStream inputStream) {
        ByteBuffer byteBuffer = toByteBuffer(inputStream);
        // The size is rounded down to whole ints. For example, 10 bytes size the result for 2
        // ints.
        IntBuffer intBuffer = IntBuffer.allocate(byteBuffer.array().length / 4);
        while (byteBuffer.hasRemaining()) {
            intBuffer.put(byteBuffer.getInt());
        }
        return intBuffer.array();
    }

    private static long[] toLongArray(InputStream inputStream) {
        ByteBuffer byteBuffer = toByteBuffer(inputStream);
        // There is room for length / 8 longs. For example, 24 bytes give 3 longs.
        LongBuffer longBuffer = LongBuffer.allocate(byteBuffer.array().length / 8);
        while (byteBuffer.hasRemaining()) {
            longBuffer.put(byteBuffer.getLong());
        }
        return longBuffer.array();
    }

    private static float[] toFloatArray(InputStream inputStream) {
        ByteBuffer byteBuffer = toByteBuffer(inputStream);
        // The sizing uses 4 bytes per float, the same as for ints.
        FloatBuffer floatBuffer = FloatBuffer.allocate(byteBuffer.array().length / 4);
        while (byteBuffer.hasRemaining()) {
            floatBuffer.put(byteBuffer.getFloat());
        }
        return floatBuffer.array();
    }

    private static double[] toDoubleArray(InputStream inputStream) {
        ByteBuffer byteBuffer = toByteBuffer(inputStream);
        // The sizing uses 8 bytes per double. For example, 16 bytes give 2 doubles.
        DoubleBuffer doubleBuffer = DoubleBuffer.allocate(byteBuffer.array().length / 8);
        while (byteBuffer.hasRemaining()) {
            doubleBuffer.put(byteBuffer.getDouble());
        }
        return doubleBuffer.array();
    }

    private static void validateArray(Object array) {
        // A null array throws IllegalArgumentException.
        if (array == null) {
            throw new IllegalArgumentException("Array is null");
        }
        if (!(array.getClass().isArray())) {
            // A non-array throws IllegalStateException, so callers must expect both exception
            // types.
            throw new IllegalStateException(
                "Found element type when expecting an array. Class " + array.getClass()
            );
        }
    }

    private static ByteBuffer createByteBuffer(Object array, int elementSize) {
        return ByteBuffer.allocate(elementSize * arrayCapacity(array));
    }

    private static int arrayCapacity(Object array) {
        // Capacity is computed recursively down to the primitive level. For example, byte[3][4]
        // gives 3 * 4 = 12.
        validateArray(array);

        if (array.getClass().getComponentType().isPrimitive()) {
            // At the innermost level, an empty primitive array is accepted and counts as 0.
            return Array.getLength(array);
        }

        Object[] objectArray = (Object[])array;
        // An empty outer dimension cannot supply a first element to measure, so it is rejected
        // here.
        if (objectArray.length == 0) {
            throw new IllegalStateException("Unsupported array dimension: " + objectArray.length);
        }

        // For dimensions of size 2+ keep recursively calling the same method
        return objectArray.length * arrayCapacity(objectArray[0]);
    }

    private static void collectToBuffer(Object array, BiConsumer<Object, ByteBuffer> collector, ByteBuffer collection) {
        // Only the innermost primitive arrays are handed to the consumer. Outer levels are just
        // iterated in index order.
        if (array.getClass().getComponentType().isPrimitive()) {
            collector.accept(array, collection);
        } else {
            for (Object element : (Object[])array) {
                collectToBuffer(element, collector ,collection);
            }
        }
    }

    private static void reshape(Object source, Object dst) {
        // The flat primitive array read from the stream always has a primitive component type, so
        // its capacity is its length.
        int expectedCapacity = arrayCapacity(source);
        // The target's capacity is measured from the first element at each level. For example,
        // int[2][3] gives 6.
        int providedCapacity = arrayCapacity(dst);
        // Input whose number of values differs from the target's capacity is rejected here.
        if (expectedCapacity != providedCapacity) {
            throw new IllegalArgumentException("Total input values: " + expectedCapacity + ", provided array capacity: " + providedCapacity);
        }
        // The copy starts at offset 0 of the flat source.
        reshape(source, dst, 0);
    }

    private static int reshape(Object source, Object dst, int offset) {
        // dst is cast to Object[], so it must have at least two dimensions. This is why the
        // one-dimensional overloads wrap their target.
        validateArray(dst);

        Object[] dstObject = (Object[])dst;
        for (Object dstElement : dstObject) {
            validateArray(dstElement);

            if (dstElement.getClass().getComponentType().isPrimitive()) {
                int srcLength = Array.getLength(dstElement);
                // Each innermost row takes exactly its own length of values from the current
                // offset, so rows fill in index order.
                System.arraycopy(source, offset, dstElement, 0, srcLength);
                // The offset advances by the row length. For example, after two rows of 3 the next
                // row starts at offset 6.
                offset += srcLength;
            } else {
                // Nested levels return their end offset, so the values continue across sub-arrays
                // without gaps.
                offset = reshape(source, dstElement, offset);
            }
        }
        return offset;
    }

    /**
     * The consumers assume the caller passes the primitive array type that matches their cast.
     * Each put advances the buffer position, which is how consecutive rows append.
     */
    private static final BiConsumer<Object, ByteBuffer> BYTE_PRIMITIVE_CONSUMER =
        (array, collection) -> { for (byte b: (byte[])array) collection.put(b); };

    /**
     * putShort writes 2 bytes big-endian, which matches the element size of 2 used by the short
     * overloads.
     */
    private static final BiConsumer<Object, ByteBuffer> SHORT_PRIMITIVE_CONSUMER =
        (array, collection) -> { for (short i: (short[])array) collection.putShort(i); };

    /**
     * putInt writes 4 bytes, which matches the element size of 4 given by the int overloads.
     */
    private static final BiConsumer<Object, ByteBuffer> INT_PRIMITIVE_CONSUMER =
            (array, collection) -> { for (int i: (int[])array) collection.putInt(i); };

    /**
     * putLong writes 8 bytes per value.
     */
    private static final BiConsumer<Object, ByteBuffer> LONG_PRIMITIVE_CONSUMER =
        (array, collection) -> { for (long i: (long[])array) collection.putLong(i); };

    /**
     * putFloat writes the 4-byte IEEE 754 bits, so a value read back is identical, including NaN
     * payloads.
     */
    private static final BiConsumer<Object, ByteBuffer> FLOAT_PRIMITIVE_CONSUMER =
            (array, collection) -> { for (float i: (float[])array) collection.putFloat(i); };

    /**
     * putDouble writes 8 bytes per value, which matches the element size of 8 used by the double
     * overloads.
     */
    private static final BiConsumer<Object, ByteBuffer> DOUBLE_PRIMITIVE_CONSUMER =
        (array, collection) -> { for (double i: (double[])array) collection.putDouble(i); };
}
