package com.torrodor.dock;

import java.util.Properties;

/**
 * The frames of {@link b} under readable names: cmdOpN is the frame whose third byte is N
 * (NegN for the negative bytes), Sub/Alt tell frames of one op apart.
 */
public class IspCommands {
    public static final byte[] cmdOp3 = b.b;
    public static final byte[] cmdOp5 = b.d;
    public static final byte[] cmdOp6 = b.e;
    public static final byte[] cmdOp7 = b.aP;
    public static final byte[] cmdOp10 = b.f;
    public static final byte[] cmdOp11 = b.g;
    public static final byte[] cmdOp13 = b.h;
    public static final byte[] cmdOp14 = b.i;
    public static final byte[] cmdOp18 = b.j;
    public static final byte[] cmdOp18Sub1Pair = b.k;
    public static final byte[] cmdOp18Sub1Zero = b.l;
    public static final byte[] cmdOp18Sub2Pair = b.m;
    public static final byte[] cmdOp18Sub2Zero = b.n;
    public static final byte[] cmdOp19 = b.bt;
    public static final byte[] cmdOp22 = b.o;
    public static final byte[] cmdOp23 = b.p;
    public static final byte[] cmdOp24 = b.q;
    public static final byte[] cmdOp26 = b.r;
    public static final byte[] cmdOp26Sub1 = b.s;
    public static final byte[] cmdOp27 = b.t;
    public static final byte[] cmdOp27Sub1 = b.u;
    public static final byte[] cmdOp31 = b.bp;
    public static final byte[] cmdOp33 = b.v;
    public static final byte[] cmdOp34 = b.w;
    public static final byte[] cmdOp36 = b.y;
    public static final byte[] cmdOp37 = b.z;
    public static final byte[] cmdOp38 = b.A;
    public static final byte[] cmdOp39 = b.B;
    public static final byte[] cmdOp40 = b.C;
    public static final byte[] cmdOp41 = b.D;
    public static final byte[] cmdOp42 = b.E;
    public static final byte[] cmdOp43 = b.F;
    public static final byte[] cmdOp44 = b.G;
    public static final byte[] cmdOp44Sub1 = b.H;
    public static final byte[] cmdOp45 = b.I;
    public static final byte[] cmdOp46 = b.J;
    public static final byte[] cmdOp47 = b.K;
    public static final byte[] cmdOp47Alt = b.P;
    public static final byte[] cmdOp48 = b.L;
    public static final byte[] cmdOp48Alt = b.Q;
    public static byte[] cmdOp49 = b.M;
    public static byte[] cmdOp49Alt = b.N;
    public static final byte[] cmdOp50 = b.O;
    public static final byte[] cmdOp51 = b.am;
    public static final byte[] cmdOp52 = b.an;
    public static final byte[] cmdOp54 = b.S;
    public static final byte[] cmdOp54Alt = b.ap;
    public static final byte[] cmdOp55 = b.aS;
    public static final byte[] cmdOp58 = b.aq;
    public static final byte[] cmdOp59Sub1 = b.ar;
    public static final byte[] cmdOp61 = b.as;
    public static final byte[] cmdOp62 = b.at;
    public static final byte[] cmdOp63 = b.au;
    public static final byte[] cmdOp67 = b.av;
    public static final byte[] cmdOp68 = b.aw;
    public static final byte[] cmdOp69 = b.ax;
    public static final byte[] cmdOp70 = b.ay;
    public static final byte[] cmdOp71 = b.az;
    public static final byte[] cmdOp72 = b.aA;
    public static final byte[] cmdOp73 = b.aB;
    public static final byte[] cmdOp74 = b.aC;
    public static final byte[] cmdOp75 = b.aD;
    public static final byte[] cmdOp83 = b.aE;
    public static final byte[] cmdOp84Sub0 = b.aF;
    public static final byte[] cmdOp84Sub1 = b.aG;
    public static final byte[] cmdOp85 = b.aH;
    public static final byte[] cmdOp86 = b.aI;
    public static final byte[] cmdOp87 = b.aJ;
    public static final byte[] cmdOp88 = b.aK;
    public static final byte[] cmdOp89 = b.aL;
    public static final byte[] cmdOp90 = b.aM;
    public static final byte[] cmdOp91 = b.aN;
    public static final byte[] cmdOp93 = b.bq;
    public static final byte[] cmdOp94 = b.aO;
    public static final byte[] cmdOp95 = b.bv;
    public static final byte[] cmdOp97 = b.Z;
    public static final byte[] cmdOp98 = b.aa;
    public static final byte[] cmdOp99 = b.ab;
    public static final byte[] cmdOp100 = b.ac;
    public static final byte[] cmdOp101 = b.ad;
    public static final byte[] cmdOp102 = b.ae;
    public static final byte[] cmdOp103 = b.af;
    public static final byte[] cmdOp104 = b.ag;
    public static final byte[] cmdOp101Alt = b.al;
    public static final byte[] cmdOp105 = b.ah;
    public static final byte[] cmdOp106 = b.ai;
    public static final byte[] cmdOp107 = b.aj;
    public static final byte[] cmdOp108 = b.ak;
    public static final byte[] cmdOpNeg111 = b.aX;
    public static final byte[] cmdOpNeg112 = b.aT;
    public static final byte[] cmdOpNeg112Sub1 = b.aU;
    public static final byte[] cmdOpNeg98 = b.aV;
    public static final byte[] cmdOpNeg98Sub1 = b.aW;
    public static final byte[] cmdOpNeg18Sub1 = b.T;
    public static final byte[] cmdOpNeg18Sub1Alt = b.U;
    public static final byte[] cmdOpNeg18Sub2 = b.V;
    public static final byte[] cmdOpNeg18Sub2Alt = b.W;
    public static final byte[] cmdOpNeg18Sub3Alt = b.Y;
    public static final byte[] cmdOpNeg95 = b.aZ;
    public static final byte[] cmdOpNeg93 = b.bb;
    public static final byte[] cmdOpNeg91 = b.bd;
    public static final byte[] cmdOpNeg90 = b.be;
    public static final byte[] cmdOpNeg80 = b.bo;
    public static final byte[] cmdOpNeg48 = b.bA;
    /** Op 2, the start frame a dock answers with op 3 (as a remote answers op 51 with 52). */
    public static final byte[] cmdStart = b.a;
    public static final byte[] cmdTriple = b.x;
    public static final byte[] cmdSimple = b.R;

    public static boolean startsWith(byte[] bytes, byte[] expected) {
        return b.startsWith(bytes, expected);
    }

    /**
     * Applies a [Blecommand] section (keys are b's field names) and takes up the frames it may
     * reassign.
     */
    public static void applyOverrides(Properties properties) {
        b.applyOverrides(properties);
        cmdOp49 = b.M;
        cmdOp49Alt = b.N;
    }

    public static void setCmdOp3(Properties properties) {
        applyOverrides(properties);
    }
}
