/*
 * Gives the BleCommand frames readable names, so other code can send and match them without the
 * short field names. Each constant holds the same array object as its BleCommand field, not a
 * copy, so writing into one of these arrays also changes that frame in BleCommand. The constants
 * are bound once, when this class is initialised. applyOverrides (and setCmdOp3, which does the
 * same) first lets BleCommand take a properties section and then re-reads the two op-49 frames,
 * the only ones declared non-final. startsWith is the matching helper and is forwarded to
 * BleCommand.
 */
package com.torrodor.dock;

import java.util.Properties;

/**
 * The frames of {@link BleCommand} under readable names: cmdOpN is the frame whose third byte is N
 * (NegN for the negative bytes), Sub/Alt tell frames of one op apart.
 */
public class IspCommands {
    /**
     * Each final constant keeps the array that BleCommand held when this class was first loaded.
     * If BleCommand later assigns a new array to that field, the constant here does not follow it;
     * only changes made inside the array show through.
     */
    public static final byte[] cmdOp3 = BleCommand.b;
    public static final byte[] cmdOp5 = BleCommand.d;
    public static final byte[] cmdOp6 = BleCommand.e;
    public static final byte[] cmdOp7 = BleCommand.aP;
    public static final byte[] cmdOp10 = BleCommand.f;
    public static final byte[] cmdOp11 = BleCommand.g;
    public static final byte[] cmdOp13 = BleCommand.h;
    public static final byte[] cmdOp14 = BleCommand.i;
    public static final byte[] cmdOp18 = BleCommand.j;
    public static final byte[] cmdOp18Sub1Pair = BleCommand.k;
    public static final byte[] cmdOp18Sub1Zero = BleCommand.l;
    public static final byte[] cmdOp18Sub2Pair = BleCommand.m;
    public static final byte[] cmdOp18Sub2Zero = BleCommand.n;
    public static final byte[] cmdOp19 = BleCommand.bt;
    public static final byte[] cmdOp22 = BleCommand.o;
    public static final byte[] cmdOp23 = BleCommand.p;
    public static final byte[] cmdOp24 = BleCommand.q;
    public static final byte[] cmdOp26 = BleCommand.r;
    public static final byte[] cmdOp26Sub1 = BleCommand.s;
    public static final byte[] cmdOp27 = BleCommand.t;
    public static final byte[] cmdOp27Sub1 = BleCommand.u;
    public static final byte[] cmdOp31 = BleCommand.bp;
    public static final byte[] cmdOp33 = BleCommand.v;
    public static final byte[] cmdOp34 = BleCommand.w;
    public static final byte[] cmdOp36 = BleCommand.y;
    public static final byte[] cmdOp37 = BleCommand.z;
    public static final byte[] cmdOp38 = BleCommand.A;
    public static final byte[] cmdOp39 = BleCommand.B;
    public static final byte[] cmdOp40 = BleCommand.C;
    public static final byte[] cmdOp41 = BleCommand.D;
    public static final byte[] cmdOp42 = BleCommand.E;
    public static final byte[] cmdOp43 = BleCommand.F;
    public static final byte[] cmdOp44 = BleCommand.G;
    public static final byte[] cmdOp44Sub1 = BleCommand.H;
    public static final byte[] cmdOp45 = BleCommand.I;
    public static final byte[] cmdOp46 = BleCommand.J;
    public static final byte[] cmdOp47 = BleCommand.K;
    public static final byte[] cmdOp47Alt = BleCommand.P;
    public static final byte[] cmdOp48 = BleCommand.L;
    public static final byte[] cmdOp48Alt = BleCommand.Q;
    /**
     * Not final, unlike the frames around it, so that applyOverrides can point this name and
     * cmdOp49Alt at whatever arrays BleCommand holds in M and N after its overrides.
     */
    public static byte[] cmdOp49 = BleCommand.M;
    public static byte[] cmdOp49Alt = BleCommand.N;
    public static final byte[] cmdOp50 = BleCommand.O;
    public static final byte[] cmdOp51 = BleCommand.am;
    public static final byte[] cmdOp52 = BleCommand.an;
    public static final byte[] cmdOp54 = BleCommand.S;
    public static final byte[] cmdOp54Alt = BleCommand.ap;
    public static final byte[] cmdOp55 = BleCommand.aS;
    public static final byte[] cmdOp58 = BleCommand.aq;
    public static final byte[] cmdOp59Sub1 = BleCommand.ar;
    public static final byte[] cmdOp61 = BleCommand.as;
    public static final byte[] cmdOp62 = BleCommand.at;
    public static final byte[] cmdOp63 = BleCommand.au;
    public static final byte[] cmdOp67 = BleCommand.av;
    public static final byte[] cmdOp68 = BleCommand.aw;
    public static final byte[] cmdOp69 = BleCommand.ax;
    public static final byte[] cmdOp70 = BleCommand.ay;
    public static final byte[] cmdOp71 = BleCommand.az;
    public static final byte[] cmdOp72 = BleCommand.aA;
    public static final byte[] cmdOp73 = BleCommand.aB;
    public static final byte[] cmdOp74 = BleCommand.aC;
    public static final byte[] cmdOp75 = BleCommand.aD;
    public static final byte[] cmdOp83 = BleCommand.aE;
    public static final byte[] cmdOp84Sub0 = BleCommand.aF;
    public static final byte[] cmdOp84Sub1 = BleCommand.aG;
    public static final byte[] cmdOp85 = BleCommand.aH;
    public static final byte[] cmdOp86 = BleCommand.aI;
    public static final byte[] cmdOp87 = BleCommand.aJ;
    public static final byte[] cmdOp88 = BleCommand.aK;
    public static final byte[] cmdOp89 = BleCommand.aL;
    public static final byte[] cmdOp90 = BleCommand.aM;
    public static final byte[] cmdOp91 = BleCommand.aN;
    public static final byte[] cmdOp93 = BleCommand.bq;
    public static final byte[] cmdOp94 = BleCommand.aO;
    public static final byte[] cmdOp95 = BleCommand.bv;
    public static final byte[] cmdOp97 = BleCommand.Z;
    public static final byte[] cmdOp98 = BleCommand.aa;
    public static final byte[] cmdOp99 = BleCommand.ab;
    public static final byte[] cmdOp100 = BleCommand.ac;
    public static final byte[] cmdOp101 = BleCommand.ad;
    public static final byte[] cmdOp102 = BleCommand.ae;
    public static final byte[] cmdOp103 = BleCommand.af;
    public static final byte[] cmdOp104 = BleCommand.ag;
    /**
     * Placed out of numeric order, after cmdOp104; it is the second frame of op 101 and is read
     * from BleCommand.al.
     */
    public static final byte[] cmdOp101Alt = BleCommand.al;
    public static final byte[] cmdOp105 = BleCommand.ah;
    public static final byte[] cmdOp106 = BleCommand.ai;
    public static final byte[] cmdOp107 = BleCommand.aj;
    public static final byte[] cmdOp108 = BleCommand.ak;
    /**
     * Under the naming rule, the negative number is the third byte read as a signed Java byte. For
     * example, -111 is 145 when read unsigned (256 - 111), so cmdOpNeg111 is the frame whose third
     * byte is 145 unsigned.
     */
    public static final byte[] cmdOpNeg111 = BleCommand.aX;
    public static final byte[] cmdOpNeg112 = BleCommand.aT;
    public static final byte[] cmdOpNeg112Sub1 = BleCommand.aU;
    public static final byte[] cmdOpNeg98 = BleCommand.aV;
    public static final byte[] cmdOpNeg98Sub1 = BleCommand.aW;
    public static final byte[] cmdOpNeg18Sub1 = BleCommand.T;
    public static final byte[] cmdOpNeg18Sub1Alt = BleCommand.U;
    public static final byte[] cmdOpNeg18Sub2 = BleCommand.V;
    public static final byte[] cmdOpNeg18Sub2Alt = BleCommand.W;
    public static final byte[] cmdOpNeg18Sub3Alt = BleCommand.Y;
    public static final byte[] cmdOpNeg95 = BleCommand.aZ;
    public static final byte[] cmdOpNeg93 = BleCommand.bb;
    public static final byte[] cmdOpNeg91 = BleCommand.bd;
    public static final byte[] cmdOpNeg90 = BleCommand.be;
    public static final byte[] cmdOpNeg80 = BleCommand.bo;
    public static final byte[] cmdOpNeg48 = BleCommand.bA;
    /** Op 2, the start frame a dock answers with op 3 (as a remote answers op 51 with 52). */
    public static final byte[] cmdStart = BleCommand.a;
    /**
     * cmdTriple and cmdSimple do not follow the cmdOpN scheme, so their names say nothing about
     * their third byte.
     */
    public static final byte[] cmdTriple = BleCommand.x;
    public static final byte[] cmdSimple = BleCommand.R;

    /**
     * Forwards to BleCommand.startsWith, so BleCommand decides how a packet is matched against a
     * frame. Passing one of these constants is the same as passing the BleCommand field it holds.
     */
    public static boolean startsWith(byte[] bytes, byte[] expected) {
        return BleCommand.startsWith(bytes, expected);
    }

    /**
     * Applies a [Blecommand] section (keys are BleCommand's field names) and takes up the frames it may
     * reassign.
     */
    public static void applyOverrides(Properties properties) {
        // The order matters. BleCommand must take the properties first; only then are M and N
        // copied back. Otherwise cmdOp49 and cmdOp49Alt would keep the frames from before the
        // override.
        BleCommand.applyOverrides(properties);
        cmdOp49 = BleCommand.M;
        cmdOp49Alt = BleCommand.N;
    }

    /**
     * Despite its name, this does nothing to cmdOp3 itself. It runs the same override pass as
     * applyOverrides, so cmdOp3 still refers to the array it was bound to when the class loaded.
     */
    public static void setCmdOp3(Properties properties) {
        applyOverrides(properties);
    }
}
