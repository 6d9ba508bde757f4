/*
 * Holds the fixed byte frames sent to the device as public static arrays, lets a Properties set
 * replace them by field name, and offers a prefix test that compares a byte array against a frame.
 * Every frame opens with the same two bytes, 5 and -81, and is three, four or six bytes long.
 * applyOverrides guards the entry to overrideFields, which parses each property value into a byte
 * array and writes it into the field of the same name through reflection. Because the fields are
 * shared statics, an override changes the frame every caller sees from then on.
 */
package com.torrodor.dock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

/**
 * Command frames sent to the device. The field names double as property keys,
 * so values can be overridden by reflection from a properties file.
 */
public class BleCommand {
    /**
     * Several arrays hold equal contents under different names, for example T and U, V and W, X
     * and Y, K and P, L and Q, R and ao, S and ap, ad and al. Each is still a separate object, so
     * only a content comparison treats them as the same. The final modifier fixes only the
     * reference; the bytes inside stay writable.
     */
    public static final byte[] a = {5, -81, 2, 0, 0, 0};
    public static final byte[] b = {5, -81, 3};
    public static final byte[] c = {5, -81, 4, 0, 0, 0};
    public static final byte[] d = {5, -81, 5};
    public static final byte[] e = {5, -81, 6, 0, 0, 0};
    public static final byte[] f = {5, -81, 10, 0, 0, 0};
    public static final byte[] g = {5, -81, 11};
    public static final byte[] h = {5, -81, 13, 0, 0, 0};
    public static final byte[] i = {5, -81, 14};
    public static final byte[] j = {5, -81, 18, 0, 0, 0};
    public static final byte[] k = {5, -81, 18, 1, 1, 0};
    public static final byte[] l = {5, -81, 18, 1, 0, 0};
    public static final byte[] m = {5, -81, 18, 2, 1, 0};
    public static final byte[] n = {5, -81, 18, 2, 0, 0};
    public static final byte[] o = {5, -81, 22, 0, 0, 0};
    public static final byte[] p = {5, -81, 23, 0, 0, 0};
    public static final byte[] q = {5, -81, 24, 0, 0, 0};
    public static final byte[] r = {5, -81, 26};
    public static final byte[] s = {5, -81, 26, 1};
    public static final byte[] t = {5, -81, 27};
    public static final byte[] u = {5, -81, 27, 1};
    public static final byte[] v = {5, -81, 33, 0, 0, 0};
    public static final byte[] w = {5, -81, 34, 0, 0, 0};
    public static final byte[] x = {5, -81, 35, 0, 0, 0};
    public static final byte[] y = {5, -81, 36, 0, 0, 0};
    public static final byte[] z = {5, -81, 37, 0, 0, 0};
    public static final byte[] A = {5, -81, 38, 0, 0, 0};
    public static final byte[] B = {5, -81, 39, 0, 0, 0};
    public static final byte[] C = {5, -81, 40, 0, 0, 0};
    public static final byte[] D = {5, -81, 41, 0, 0, 0};
    public static final byte[] E = {5, -81, 42};
    public static final byte[] F = {5, -81, 43};
    public static final byte[] G = {5, -81, 44, 0, 0, 0};
    public static final byte[] H = {5, -81, 44, 1, 0, 0};
    public static final byte[] I = {5, -81, 45};
    public static final byte[] J = {5, -81, 46};
    public static final byte[] K = {5, -81, 47, 0, 0, 0};
    public static final byte[] L = {5, -81, 48, 0, 0, 0};
    /**
     * M and N are the only fields declared without final, and they start with the same three
     * bytes. Field.set refuses to write a static final field, so these two are the ones an
     * override can replace.
     */
    public static byte[] M = {5, -81, 49};
    public static byte[] N = {5, -81, 49};
    public static final byte[] O = {5, -81, 50};
    public static final byte[] P = {5, -81, 47, 0, 0, 0};
    public static final byte[] Q = {5, -81, 48, 0, 0, 0};
    public static final byte[] R = {5, -81, 53, 0, 0, 0};
    public static final byte[] S = {5, -81, 54, 0, 0, 0};
    public static final byte[] T = {5, -81, -18, 0, 1, 0};
    public static final byte[] U = {5, -81, -18, 0, 1, 0};
    public static final byte[] V = {5, -81, -18, 0, 2, 0};
    public static final byte[] W = {5, -81, -18, 0, 2, 0};
    public static final byte[] X = {5, -81, -18, 0, 3, 0};
    public static final byte[] Y = {5, -81, -18, 0, 3, 0};
    public static final byte[] Z = {5, -81, 97, 0, 0, 0};
    public static final byte[] aa = {5, -81, 98, 0, 0, 0};
    public static final byte[] ab = {5, -81, 99, 0, 0, 0};
    public static final byte[] ac = {5, -81, 100, 0, 0, 0};
    public static final byte[] ad = {5, -81, 101, 0, 0, 0};
    public static final byte[] ae = {5, -81, 102, 0, 0, 0};
    public static final byte[] af = {5, -81, 103, 0, 0, 0};
    public static final byte[] ag = {5, -81, 104, 0, 0, 0};
    public static final byte[] ah = {5, -81, 105};
    public static final byte[] ai = {5, -81, 106};
    public static final byte[] aj = {5, -81, 107};
    public static final byte[] ak = {5, -81, 108};
    public static final byte[] al = {5, -81, 101, 0, 0, 0};
    public static final byte[] am = {5, -81, 51, 0, 0, 0};
    public static final byte[] an = {5, -81, 52};
    public static final byte[] ao = {5, -81, 53, 0, 0, 0};
    public static final byte[] ap = {5, -81, 54, 0, 0, 0};
    public static final byte[] aq = {5, -81, 58, 0, 0, 0};
    public static final byte[] ar = {5, -81, 59, 1};
    public static final byte[] as = {5, -81, 61, 0, 0, 0};
    public static final byte[] at = {5, -81, 62, 0, 0, 0};
    public static final byte[] au = {5, -81, 63, 0, 0, 0};
    public static final byte[] av = {5, -81, 67};
    public static final byte[] aw = {5, -81, 68};
    public static final byte[] ax = {5, -81, 69};
    public static final byte[] ay = {5, -81, 70};
    public static final byte[] az = {5, -81, 71};
    public static final byte[] aA = {5, -81, 72};
    public static final byte[] aB = {5, -81, 73};
    public static final byte[] aC = {5, -81, 74};
    public static final byte[] aD = {5, -81, 75};
    public static final byte[] aE = {5, -81, 83};
    public static final byte[] aF = {5, -81, 84, 0};
    public static final byte[] aG = {5, -81, 84, 1};
    public static final byte[] aH = {5, -81, 85};
    public static final byte[] aI = {5, -81, 86};
    public static final byte[] aJ = {5, -81, 87};
    public static final byte[] aK = {5, -81, 88};
    public static final byte[] aL = {5, -81, 89};
    public static final byte[] aM = {5, -81, 90};
    public static final byte[] aN = {5, -81, 91};
    public static final byte[] aO = {5, -81, 94};
    public static final byte[] aP = {5, -81, 7};
    public static final byte[] aQ = {5, -81, 15};
    public static final byte[] aR = {5, -81, 16};
    public static final byte[] aS = {5, -81, 55};
    public static final byte[] aT = {5, -81, -112};
    public static final byte[] aU = {5, -81, -112, 1};
    public static final byte[] aV = {5, -81, -98};
    public static final byte[] aW = {5, -81, -98, 1};
    public static final byte[] aX = {5, -81, -111};
    public static final byte[] aY = {5, -81, -96, 0, 0, 0};
    public static final byte[] aZ = {5, -81, -95};
    public static final byte[] ba = {5, -81, -94, 0, 0, 0};
    public static final byte[] bb = {5, -81, -93};
    public static final byte[] bc = {5, -81, -92, 0, 0, 0};
    public static final byte[] bd = {5, -81, -91};
    public static final byte[] be = {5, -81, -90};
    public static final byte[] bf = {5, -81, -89, 0, 0, 0};
    public static final byte[] bg = {5, -81, -88, 0, 0, 0};
    public static final byte[] bh = {5, -81, -87, 0, 0, 0};
    public static final byte[] bi = {5, -81, -86, 0, 0, 0};
    public static final byte[] bj = {5, -81, -85, 0, 0, 0};
    public static final byte[] bk = {5, -81, -84, 0, 0, 0};
    public static final byte[] bl = {5, -81, -83, 0, 0, 0};
    public static final byte[] bm = {5, -81, -82, 0, 0, 0};
    public static final byte[] bn = {5, -81, -81, 0, 0, 0};
    public static final byte[] bo = {5, -81, -80};
    public static final byte[] bp = {5, -81, 31, 0, 0, 0};
    public static final byte[] bq = {5, -81, 93};
    public static final byte[] br = {5, -81, 17, 0, 0, 0};
    public static final byte[] bs = {5, -81, 18};
    public static final byte[] bt = {5, -81, 19, 0, 0, 0};
    public static final byte[] bu = {5, -81, 20};
    public static final byte[] bv = {5, -81, 95};
    public static final byte[] bw = {5, -81, 50, 3, 0, 0};
    public static final byte[] bx = {5, -81, 50, 2, 0, 0};
    public static final byte[] by = {5, -81, 49, 4};
    public static final byte[] bz = {5, -81, -32, 0, 0, 0};
    public static final byte[] bA = {5, -81, -48, 0, 0, 0};

    /**
     * A null set leaves every frame unchanged. Any other set, including an empty one, goes to
     * overrideFields, and an empty set writes nothing there.
     */
    public static void applyOverrides(Properties properties) {
        if (properties == null) {
            return;
        }
        overrideFields(properties);
    }

    /**
     * Compares only the first expected.length bytes, so bytes may be longer than expected. It must
     * not be shorter, or indexing past its end throws ArrayIndexOutOfBoundsException. An empty
     * expected returns true. Example: k = {5,-81,18,1,1,0} against bs = {5,-81,18} matches on all
     * three bytes and returns true, while against l it fails at index 4 (1 vs 0).
     */
    public static boolean startsWith(byte[] bytes, byte[] expected) {
        for (int i = 0; i < expected.length; i++) {
            if (bytes[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works in two passes: first every entry is converted, then the fields are written. A parse
     * failure in the first pass therefore throws before any field changes. Properties iterates in
     * hash order, not file order, so which entries are written before a failure in the second pass
     * is not fixed.
     */
    public static void overrideFields(Properties properties) {
        List<String> names = new ArrayList<String>();
        List<byte[]> values = new ArrayList<byte[]>();
        Set<Entry<Object, Object>> entries = properties.entrySet();
        Iterator<Entry<Object, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry<Object, Object> next = iterator.next();
            // Keys and values are cast to String. A non-String entry put in through the Hashtable
            // methods throws ClassCastException, which is not caught here.
            names.add((String) next.getKey());
            // Each value is a comma-separated list of hexadecimal tokens with no spaces. A space,
            // or an empty value (split gives one empty token), makes parseInt throw
            // NumberFormatException, which also propagates.
            String[] split = ((String) next.getValue()).split(",");
            int index = 0;
            byte[] value = new byte[split.length];
            while (index < split.length) {
                // Parsing in radix 16 and then narrowing keeps the low eight bits. "AF" gives 175,
                // stored as -81, so "5,AF,31" yields {5, -81, 49}, the same contents M starts
                // with. A token such as "1FF" (511) becomes -1 without any error.
                value[index] = (byte) Integer.parseInt(split[index], 16);
                index++;
            }
            values.add(value);
        }
        // Fields are looked up by key name on this class. The
        // first missing class, unknown name or refused write is printed and ends the loop. Later
        // entries are then skipped, while earlier ones stay set.
        try {
            // The class is resolved by name rather than with a class literal. getDeclaredField
            // then finds only fields declared in this class, not inherited ones.
            Class<?> clazz = Class.forName("com.torrodor.dock.BleCommand");
            for (int i = 0; i < names.size(); i++) {
                Field field = clazz.getDeclaredField(names.get(i));
                byte[] fieldValue = values.get(i);
                // The receiver is null because the fields are static. The parsed array becomes the
                // field's new value.
                field.set(null, fieldValue);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e2) {
            e2.printStackTrace();
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
        }
    }
}
