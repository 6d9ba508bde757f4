package com.galnovio.emoji;

public final class R {
	public static final class string{
		private string() {}
		
		public static final int status_bar_notification_info_overflow=2131755774;
	}
	public static final class drawable {
		private drawable(){}
		
        public static final int emoji_0023=0x7f070210;
        
        public static final int emoji_0030=0x7f070211;

        public static final int emoji_0031=0x7f070212;
        
        public static final int emoji_0032=0x7f070213;
        
        public static final int emoji_0033=0x7f070214;
        
        public static final int emoji_0034=0x7f070215;
        
        public static final int emoji_0035=0x7f070216;
        
        public static final int emoji_0036=0x7f070217;
        
        public static final int emoji_0037=0x7f070218;
        
        public static final int emoji_0038=0x7f070219;
        
        public static final int emoji_0039=0x7f07021a;
        
        public static final int emoji_00a9=0x7f07021b;
        
        public static final int emoji_00ae=0x7f07021c;
        
        public static final int emoji_1f004=0x7f07021d;
        
        public static final int emoji_1f0cf=0x7f07021e;
        
        public static final int emoji_1f170=0x7f07021f;
        
        public static final int emoji_1f171=0x7f070220;
        
        public static final int emoji_1f17e=0x7f070221;
        
        public static final int emoji_1f17f=0x7f070222;
        
        public static final int emoji_1f18e=0x7f070223;
        
        public static final int emoji_1f191=0x7f070224;
        
        public static final int emoji_1f192=0x7f070225;
        
        public static final int emoji_1f193=0x7f070226;
        
        public static final int emoji_1f194=0x7f070227;
        
        public static final int emoji_1f195=0x7f070228;
        
        public static final int emoji_1f196=0x7f070229;

        public static final int emoji_1f197=0x7f07022a;

        public static final int emoji_1f198=0x7f07022b;
        
        public static final int emoji_1f199=0x7f07022c;

        public static final int emoji_1f19a=0x7f07022d;
        
        public static final int emoji_1f1e8_1f1f3=0x7f07022e;

        public static final int emoji_1f1e9_1f1ea=0x7f07022f;
        
        public static final int emoji_1f1ea_1f1f8=0x7f070230;

        public static final int emoji_1f1eb_1f1f7=0x7f070231;
        
        public static final int emoji_1f1ec_1f1e7=0x7f070232;
        
        public static final int emoji_1f1ee_1f1f9=0x7f070233;
        
        public static final int emoji_1f1ef_1f1f5=0x7f070234;
        
        public static final int emoji_1f1f0_1f1f7=0x7f070235;
        
        public static final int emoji_1f1f7_1f1fa=0x7f070236;
        
        public static final int emoji_1f1fa_1f1f8=0x7f070237;
        
        public static final int emoji_1f201=0x7f070238;
        
        public static final int emoji_1f202=0x7f070239;
        
        public static final int emoji_1f21a=0x7f07023a;
        
        public static final int emoji_1f22f=0x7f07023b;
        
        public static final int emoji_1f232=0x7f07023c;
        
        public static final int emoji_1f233=0x7f07023d;
        
        public static final int emoji_1f234=0x7f07023e;
        
        public static final int emoji_1f235=0x7f07023f;
        
        public static final int emoji_1f236=0x7f070240;
        
        public static final int emoji_1f237=0x7f070241;
        
        public static final int emoji_1f238=0x7f070242;
        
        public static final int emoji_1f239=0x7f070243;
        
        public static final int emoji_1f23a=0x7f070244;
        
        public static final int emoji_1f250=0x7f070245;
        
        public static final int emoji_1f251=0x7f070246;
        
        public static final int emoji_1f300=0x7f070247;
        
        public static final int emoji_1f301=0x7f070248;
        
        public static final int emoji_1f302=0x7f070249;
        
        public static final int emoji_1f303=0x7f07024a;
        
        public static final int emoji_1f304=0x7f07024b;
        
        public static final int emoji_1f305=0x7f07024c;
        
        public static final int emoji_1f306=0x7f07024d;
        
        public static final int emoji_1f307=0x7f07024e;
        
        public static final int emoji_1f308=0x7f07024f;
        
        public static final int emoji_1f309=0x7f070250;
        
        public static final int emoji_1f30a=0x7f070251;
        
        public static final int emoji_1f30b=0x7f070252;
        
        public static final int emoji_1f30c=0x7f070253;
        
        public static final int emoji_1f30d=0x7f070254;
        
        public static final int emoji_1f30e=0x7f070255;
        
        public static final int emoji_1f30f=0x7f070256;
        
        public static final int emoji_1f310=0x7f070257;
        
        public static final int emoji_1f311=0x7f070258;
        
        public static final int emoji_1f312=0x7f070259;
        
        public static final int emoji_1f313=0x7f07025a;
        
        public static final int emoji_1f314=0x7f07025b;
        
        public static final int emoji_1f315=0x7f07025c;
        
        public static final int emoji_1f316=0x7f07025d;
        
        public static final int emoji_1f317=0x7f07025e;
        
        public static final int emoji_1f318=0x7f07025f;
        
        public static final int emoji_1f319=0x7f070260;
        
        public static final int emoji_1f31a=0x7f070261;
        
        public static final int emoji_1f31b=0x7f070262;
        
        public static final int emoji_1f31c=0x7f070263;
        
        public static final int emoji_1f31d=0x7f070264;
        
        public static final int emoji_1f31e=0x7f070265;
        
        public static final int emoji_1f31f=0x7f070266;
        
        public static final int emoji_1f330=0x7f070267;
        
        public static final int emoji_1f331=0x7f070268;
        
        public static final int emoji_1f332=0x7f070269;
        
        public static final int emoji_1f333=0x7f07026a;
        
        public static final int emoji_1f334=0x7f07026b;
        
        public static final int emoji_1f335=0x7f07026c;
        
        public static final int emoji_1f337=0x7f07026d;
        
        public static final int emoji_1f338=0x7f07026e;
        
        public static final int emoji_1f339=0x7f07026f;
        
        public static final int emoji_1f33a=0x7f070270;
        
        public static final int emoji_1f33b=0x7f070271;
        
        public static final int emoji_1f33c=0x7f070272;
        
        public static final int emoji_1f33d=0x7f070273;
        
        public static final int emoji_1f33e=0x7f070274;
        
        public static final int emoji_1f33f=0x7f070275;
        
        public static final int emoji_1f340=0x7f070276;
        
        public static final int emoji_1f341=0x7f070277;
        
        public static final int emoji_1f342=0x7f070278;
        
        public static final int emoji_1f343=0x7f070279;
        
        public static final int emoji_1f344=0x7f07027a;
        
        public static final int emoji_1f345=0x7f07027b;
        
        public static final int emoji_1f346=0x7f07027c;
        
        public static final int emoji_1f347=0x7f07027d;
        
        public static final int emoji_1f348=0x7f07027e;
        
        public static final int emoji_1f349=0x7f07027f;
        
        public static final int emoji_1f34a=0x7f070280;
        
        public static final int emoji_1f34b=0x7f070281;
        
        public static final int emoji_1f34c=0x7f070282;
        
        public static final int emoji_1f34d=0x7f070283;
        
        public static final int emoji_1f34e=0x7f070284;
        
        public static final int emoji_1f34f=0x7f070285;
        
        public static final int emoji_1f350=0x7f070286;
        
        public static final int emoji_1f351=0x7f070287;
        
        public static final int emoji_1f352=0x7f070288;
        
        public static final int emoji_1f353=0x7f070289;
        
        public static final int emoji_1f354=0x7f07028a;
        
        public static final int emoji_1f355=0x7f07028b;
        
        public static final int emoji_1f356=0x7f07028c;
        
        public static final int emoji_1f357=0x7f07028d;

        public static final int emoji_1f358=0x7f07028e;
        
        public static final int emoji_1f359=0x7f07028f;
        
        public static final int emoji_1f35a=0x7f070290;
        
        public static final int emoji_1f35b=0x7f070291;
        
        public static final int emoji_1f35c=0x7f070292;
        
        public static final int emoji_1f35d=0x7f070293;
        
        public static final int emoji_1f35e=0x7f070294;
        
        public static final int emoji_1f35f=0x7f070295;
        
        public static final int emoji_1f360=0x7f070296;
        
        public static final int emoji_1f361=0x7f070297;
        
        public static final int emoji_1f362=0x7f070298;
        
        public static final int emoji_1f363=0x7f070299;
        
        public static final int emoji_1f364=0x7f07029a;
        
        public static final int emoji_1f365=0x7f07029b;
        
        public static final int emoji_1f366=0x7f07029c;
        
        public static final int emoji_1f367=0x7f07029d;
        
        public static final int emoji_1f368=0x7f07029e;
        
        public static final int emoji_1f369=0x7f07029f;
        
        public static final int emoji_1f36a=0x7f0702a0;
        
        public static final int emoji_1f36b=0x7f0702a1;
        
        public static final int emoji_1f36c=0x7f0702a2;
        
        public static final int emoji_1f36d=0x7f0702a3;
        
        public static final int emoji_1f36e=0x7f0702a4;
        
        public static final int emoji_1f36f=0x7f0702a5;
        
        public static final int emoji_1f370=0x7f0702a6;
        
        public static final int emoji_1f371=0x7f0702a7;
        
        public static final int emoji_1f372=0x7f0702a8;
        
        public static final int emoji_1f373=0x7f0702a9;
        
        public static final int emoji_1f374=0x7f0702aa;
        
        public static final int emoji_1f375=0x7f0702ab;
        
        public static final int emoji_1f376=0x7f0702ac;
        
        public static final int emoji_1f377=0x7f0702ad;
        
        public static final int emoji_1f378=0x7f0702ae;
        
        public static final int emoji_1f379=0x7f0702af;
        
        public static final int emoji_1f37a=0x7f0702b0;
        
        public static final int emoji_1f37b=0x7f0702b1;
        
        public static final int emoji_1f37c=0x7f0702b2;
        
        public static final int emoji_1f380=0x7f0702b3;
        
        public static final int emoji_1f381=0x7f0702b4;
        
        public static final int emoji_1f382=0x7f0702b5;
        
        public static final int emoji_1f383=0x7f0702b6;
        
        public static final int emoji_1f384=0x7f0702b7;
        
        public static final int emoji_1f385=0x7f0702b8;

        public static final int emoji_1f386=0x7f0702b9;
        
        public static final int emoji_1f387=0x7f0702ba;
        
        public static final int emoji_1f388=0x7f0702bb;
        
        public static final int emoji_1f389=0x7f0702bc;
        
        public static final int emoji_1f38a=0x7f0702bd;
        
        public static final int emoji_1f38b=0x7f0702be;
        
        public static final int emoji_1f38c=0x7f0702bf;

        public static final int emoji_1f38d=0x7f0702c0;
        
        public static final int emoji_1f38e=0x7f0702c1;
        
        public static final int emoji_1f38f=0x7f0702c2;
        
        public static final int emoji_1f390=0x7f0702c3;
        
        public static final int emoji_1f391=0x7f0702c4;
        
        public static final int emoji_1f392=0x7f0702c5;
        
        public static final int emoji_1f393=0x7f0702c6;
        
        public static final int emoji_1f3a0=0x7f0702c7;
        
        public static final int emoji_1f3a1=0x7f0702c8;
        
        public static final int emoji_1f3a2=0x7f0702c9;
        
        public static final int emoji_1f3a3=0x7f0702ca;
        
        public static final int emoji_1f3a4=0x7f0702cb;
        
        public static final int emoji_1f3a5=0x7f0702cc;
        
        public static final int emoji_1f3a6=0x7f0702cd;

        public static final int emoji_1f3a7=0x7f0702ce;
        
        public static final int emoji_1f3a8=0x7f0702cf;
        
        public static final int emoji_1f3a9=0x7f0702d0;
        
        public static final int emoji_1f3aa=0x7f0702d1;
        
        public static final int emoji_1f3ab=0x7f0702d2;
        
        public static final int emoji_1f3ac=0x7f0702d3;
        
        public static final int emoji_1f3ad=0x7f0702d4;
        
        public static final int emoji_1f3ae=0x7f0702d5;
        
        public static final int emoji_1f3af=0x7f0702d6;
        
        public static final int emoji_1f3b0=0x7f0702d7;

        public static final int emoji_1f3b1=0x7f0702d8;
        
        public static final int emoji_1f3b2=0x7f0702d9;
        
        public static final int emoji_1f3b3=0x7f0702da;
        
        public static final int emoji_1f3b4=0x7f0702db;
        
        public static final int emoji_1f3b5=0x7f0702dc;
        
        public static final int emoji_1f3b6=0x7f0702dd;
        
        public static final int emoji_1f3b7=0x7f0702de;
        
        public static final int emoji_1f3b8=0x7f0702df;
        
        public static final int emoji_1f3b9=0x7f0702e0;
        
        public static final int emoji_1f3ba=0x7f0702e1;
        
        public static final int emoji_1f3bb=0x7f0702e2;

        public static final int emoji_1f3bc=0x7f0702e3;
        
        public static final int emoji_1f3bd=0x7f0702e4;
        
        public static final int emoji_1f3be=0x7f0702e5;
        
        public static final int emoji_1f3bf=0x7f0702e6;
        
        public static final int emoji_1f3c0=0x7f0702e7;
        
        public static final int emoji_1f3c1=0x7f0702e8;
        
        public static final int emoji_1f3c2=0x7f0702e9;
        
        public static final int emoji_1f3c3=0x7f0702ea;
        
        public static final int emoji_1f3c4=0x7f0702eb;

        public static final int emoji_1f3c6=0x7f0702ec;

        public static final int emoji_1f3c7=0x7f0702ed;
        
        public static final int emoji_1f3c8=0x7f0702ee;
        
        public static final int emoji_1f3c9=0x7f0702ef;
        
        public static final int emoji_1f3ca=0x7f0702f0;
        
        public static final int emoji_1f3e0=0x7f0702f1;
        
        public static final int emoji_1f3e1=0x7f0702f2;
        
        public static final int emoji_1f3e2=0x7f0702f3;
        
        public static final int emoji_1f3e3=0x7f0702f4;
        
        public static final int emoji_1f3e4=0x7f0702f5;

        public static final int emoji_1f3e5=0x7f0702f6;
        
        public static final int emoji_1f3e6=0x7f0702f7;
        
        public static final int emoji_1f3e7=0x7f0702f8;

        public static final int emoji_1f3e8=0x7f0702f9;

        public static final int emoji_1f3e9=0x7f0702fa;
        
        public static final int emoji_1f3ea=0x7f0702fb;

        public static final int emoji_1f3eb=0x7f0702fc;
        
        public static final int emoji_1f3ec=0x7f0702fd;
        
        public static final int emoji_1f3ed=0x7f0702fe;
        
        public static final int emoji_1f3ee=0x7f0702ff;
        
        public static final int emoji_1f3ef=0x7f070300;
        
        public static final int emoji_1f3f0=0x7f070301;
        
        public static final int emoji_1f400=0x7f070302;
        
        public static final int emoji_1f401=0x7f070303;
        
        public static final int emoji_1f402=0x7f070304;
        
        public static final int emoji_1f403=0x7f070305;
        
        public static final int emoji_1f404=0x7f070306;
        
        public static final int emoji_1f405=0x7f070307;
        
        public static final int emoji_1f406=0x7f070308;

        public static final int emoji_1f407=0x7f070309;
        
        public static final int emoji_1f408=0x7f07030a;
        
        public static final int emoji_1f409=0x7f07030b;
        
        public static final int emoji_1f40a=0x7f07030c;

        public static final int emoji_1f40b=0x7f07030d;
        
        public static final int emoji_1f40c=0x7f07030e;
        
        public static final int emoji_1f40d=0x7f07030f;

        public static final int emoji_1f40e=0x7f070310;
        
        public static final int emoji_1f40f=0x7f070311;

        public static final int emoji_1f410=0x7f070312;

        public static final int emoji_1f411=0x7f070313;
        
        public static final int emoji_1f412=0x7f070314;
        
        public static final int emoji_1f413=0x7f070315;
        
        public static final int emoji_1f414=0x7f070316;

        public static final int emoji_1f415=0x7f070317;

        public static final int emoji_1f416=0x7f070318;
        
        public static final int emoji_1f417=0x7f070319;
        
        public static final int emoji_1f418=0x7f07031a;
        
        public static final int emoji_1f419=0x7f07031b;
        
        public static final int emoji_1f41a=0x7f07031c;
        
        public static final int emoji_1f41b=0x7f07031d;

        public static final int emoji_1f41c=0x7f07031e;
        public static final int emoji_1f41d=0x7f07031f;
        public static final int emoji_1f41e=0x7f070320;
        public static final int emoji_1f41f=0x7f070321;
        public static final int emoji_1f420=0x7f070322;
        public static final int emoji_1f421=0x7f070323;
        public static final int emoji_1f422=0x7f070324;
        public static final int emoji_1f423=0x7f070325;
        public static final int emoji_1f424=0x7f070326;

        public static final int emoji_1f425=0x7f070327;
        public static final int emoji_1f426=0x7f070328;
        public static final int emoji_1f427=0x7f070329;
        
        public static final int emoji_1f428=0x7f07032a;
        public static final int emoji_1f429=0x7f07032b;
        
        public static final int emoji_1f42a=0x7f07032c;
        
        public static final int emoji_1f42b=0x7f07032d;

        public static final int emoji_1f42c=0x7f07032e;
        
        public static final int emoji_1f42d=0x7f07032f;
        
        public static final int emoji_1f42e=0x7f070330;
        
        public static final int emoji_1f42f=0x7f070331;

        public static final int emoji_1f430=0x7f070332;
        public static final int emoji_1f431=0x7f070333;
        public static final int emoji_1f432=0x7f070334;
        public static final int emoji_1f433=0x7f070335;
        public static final int emoji_1f434=0x7f070336;
        public static final int emoji_1f435=0x7f070337;
        public static final int emoji_1f436=0x7f070338;
        public static final int emoji_1f437=0x7f070339;
        public static final int emoji_1f438=0x7f07033a;
        public static final int emoji_1f439=0x7f07033b;
        public static final int emoji_1f43a=0x7f07033c;
        public static final int emoji_1f43b=0x7f07033d;
        public static final int emoji_1f43c=0x7f07033e;
        public static final int emoji_1f43d=0x7f07033f;
        public static final int emoji_1f43e=0x7f070340;
        public static final int emoji_1f440=0x7f070341;
        public static final int emoji_1f442=0x7f070342;
        public static final int emoji_1f443=0x7f070343;
        public static final int emoji_1f444=0x7f070344;
        public static final int emoji_1f445=0x7f070345;
        public static final int emoji_1f446=0x7f070346;
        public static final int emoji_1f447=0x7f070347;
        public static final int emoji_1f448=0x7f070348;
        public static final int emoji_1f449=0x7f070349;
        public static final int emoji_1f44a=0x7f07034a;
        public static final int emoji_1f44b=0x7f07034b;
        public static final int emoji_1f44c=0x7f07034c;
        public static final int emoji_1f44d=0x7f07034d;
        public static final int emoji_1f44e=0x7f07034e;
        public static final int emoji_1f44f=0x7f07034f;
        public static final int emoji_1f450=0x7f070350;
        public static final int emoji_1f451=0x7f070351;
        public static final int emoji_1f452=0x7f070352;
        public static final int emoji_1f453=0x7f070353;
        public static final int emoji_1f454=0x7f070354;
        public static final int emoji_1f455=0x7f070355;
        public static final int emoji_1f456=0x7f070356;
        public static final int emoji_1f457=0x7f070357;
        public static final int emoji_1f458=0x7f070358;
        public static final int emoji_1f459=0x7f070359;
        public static final int emoji_1f45a=0x7f07035a;
        public static final int emoji_1f45b=0x7f07035b;
        public static final int emoji_1f45c=0x7f07035c;
        public static final int emoji_1f45d=0x7f07035d;
        public static final int emoji_1f45e=0x7f07035e;
        public static final int emoji_1f45f=0x7f07035f;
        public static final int emoji_1f460=0x7f070360;
        public static final int emoji_1f461=0x7f070361;
        public static final int emoji_1f462=0x7f070362;
        public static final int emoji_1f463=0x7f070363;
        public static final int emoji_1f464=0x7f070364;
        public static final int emoji_1f465=0x7f070365;
        public static final int emoji_1f466=0x7f070366;
        public static final int emoji_1f467=0x7f070367;
        public static final int emoji_1f468=0x7f070368;
        public static final int emoji_1f469=0x7f070369;
        public static final int emoji_1f46a=0x7f07036a;
        public static final int emoji_1f46b=0x7f07036b;
        public static final int emoji_1f46c=0x7f07036c;
        public static final int emoji_1f46d=0x7f07036d;
        public static final int emoji_1f46e=0x7f07036e;
        public static final int emoji_1f46f=0x7f07036f;
        public static final int emoji_1f470=0x7f070370;
        public static final int emoji_1f471=0x7f070371;
        public static final int emoji_1f472=0x7f070372;
        public static final int emoji_1f473=0x7f070373;
        public static final int emoji_1f474=0x7f070374;
        public static final int emoji_1f475=0x7f070375;
        public static final int emoji_1f476=0x7f070376;
        public static final int emoji_1f477=0x7f070377;
        public static final int emoji_1f478=0x7f070378;
        public static final int emoji_1f479=0x7f070379;
        public static final int emoji_1f47a=0x7f07037a;
        public static final int emoji_1f47b=0x7f07037b;
        public static final int emoji_1f47c=0x7f07037c;
        public static final int emoji_1f47d=0x7f07037d;
        public static final int emoji_1f47e=0x7f07037e;
        public static final int emoji_1f47f=0x7f07037f;
        public static final int emoji_1f480=0x7f070380;
        public static final int emoji_1f481=0x7f070381;
        public static final int emoji_1f482=0x7f070382;
        public static final int emoji_1f483=0x7f070383;
        public static final int emoji_1f484=0x7f070384;
        public static final int emoji_1f485=0x7f070385;
        public static final int emoji_1f486=0x7f070386;
        public static final int emoji_1f487=0x7f070387;
        public static final int emoji_1f488=0x7f070388;
        public static final int emoji_1f489=0x7f070389;
        public static final int emoji_1f48a=0x7f07038a;
        public static final int emoji_1f48b=0x7f07038b;
        public static final int emoji_1f48c=0x7f07038c;
        public static final int emoji_1f48d=0x7f07038d;
        public static final int emoji_1f48e=0x7f07038e;
        public static final int emoji_1f48f=0x7f07038f;
        public static final int emoji_1f490=0x7f070390;
        public static final int emoji_1f491=0x7f070391;
        public static final int emoji_1f492=0x7f070392;
        public static final int emoji_1f493=0x7f070393;
        public static final int emoji_1f494=0x7f070394;
        public static final int emoji_1f495=0x7f070395;
        public static final int emoji_1f496=0x7f070396;
        public static final int emoji_1f497=0x7f070397;
        public static final int emoji_1f498=0x7f070398;
        public static final int emoji_1f499=0x7f070399;
        public static final int emoji_1f49a=0x7f07039a;
        public static final int emoji_1f49b=0x7f07039b;
        public static final int emoji_1f49c=0x7f07039c;
        public static final int emoji_1f49d=0x7f07039d;
        public static final int emoji_1f49e=0x7f07039e;
        public static final int emoji_1f49f=0x7f07039f;
        public static final int emoji_1f4a0=0x7f0703a0;
        public static final int emoji_1f4a1=0x7f0703a1;
        public static final int emoji_1f4a2=0x7f0703a2;
        public static final int emoji_1f4a3=0x7f0703a3;
        public static final int emoji_1f4a4=0x7f0703a4;
        public static final int emoji_1f4a5=0x7f0703a5;
        public static final int emoji_1f4a6=0x7f0703a6;
        public static final int emoji_1f4a7=0x7f0703a7;
        public static final int emoji_1f4a8=0x7f0703a8;
        public static final int emoji_1f4a9=0x7f0703a9;
        public static final int emoji_1f4aa=0x7f0703aa;
        public static final int emoji_1f4ab=0x7f0703ab;
        public static final int emoji_1f4ac=0x7f0703ac;
        public static final int emoji_1f4ad=0x7f0703ad;
        public static final int emoji_1f4ae=0x7f0703ae;
        public static final int emoji_1f4af=0x7f0703af;
        public static final int emoji_1f4b0=0x7f0703b0;
        public static final int emoji_1f4b1=0x7f0703b1;
        public static final int emoji_1f4b2=0x7f0703b2;
        public static final int emoji_1f4b3=0x7f0703b3;
        public static final int emoji_1f4b4=0x7f0703b4;
        public static final int emoji_1f4b5=0x7f0703b5;
        public static final int emoji_1f4b6=0x7f0703b6;
        public static final int emoji_1f4b7=0x7f0703b7;
        public static final int emoji_1f4b8=0x7f0703b8;
        public static final int emoji_1f4b9=0x7f0703b9;
        public static final int emoji_1f4ba=0x7f0703ba;
        public static final int emoji_1f4bb=0x7f0703bb;
        public static final int emoji_1f4bc=0x7f0703bc;
        public static final int emoji_1f4bd=0x7f0703bd;
        public static final int emoji_1f4be=0x7f0703be;
        public static final int emoji_1f4bf=0x7f0703bf;
        public static final int emoji_1f4c0=0x7f0703c0;

        public static final int emoji_1f4c1=0x7f0703c1;
        public static final int emoji_1f4c2=0x7f0703c2;
        public static final int emoji_1f4c3=0x7f0703c3;
        public static final int emoji_1f4c4=0x7f0703c4;
        public static final int emoji_1f4c5=0x7f0703c5;
        public static final int emoji_1f4c6=0x7f0703c6;
        public static final int emoji_1f4c7=0x7f0703c7;
        public static final int emoji_1f4c8=0x7f0703c8;
        public static final int emoji_1f4c9=0x7f0703c9;
        public static final int emoji_1f4ca=0x7f0703ca;
        public static final int emoji_1f4cb=0x7f0703cb;
        public static final int emoji_1f4cc=0x7f0703cc;
        public static final int emoji_1f4cd=0x7f0703cd;
        public static final int emoji_1f4ce=0x7f0703ce;
        public static final int emoji_1f4cf=0x7f0703cf;
        public static final int emoji_1f4d0=0x7f0703d0;
        public static final int emoji_1f4d1=0x7f0703d1;
        public static final int emoji_1f4d2=0x7f0703d2;
        public static final int emoji_1f4d3=0x7f0703d3;
        public static final int emoji_1f4d4=0x7f0703d4;
        public static final int emoji_1f4d5=0x7f0703d5;
        public static final int emoji_1f4d6=0x7f0703d6;
        public static final int emoji_1f4d7=0x7f0703d7;
        public static final int emoji_1f4d8=0x7f0703d8;
        public static final int emoji_1f4d9=0x7f0703d9;
        public static final int emoji_1f4da=0x7f0703da;
        public static final int emoji_1f4db=0x7f0703db;
        public static final int emoji_1f4dc=0x7f0703dc;
        public static final int emoji_1f4dd=0x7f0703dd;
        public static final int emoji_1f4de=0x7f0703de;
        public static final int emoji_1f4df=0x7f0703df;
        public static final int emoji_1f4e0=0x7f0703e0;
        public static final int emoji_1f4e1=0x7f0703e1;
        public static final int emoji_1f4e2=0x7f0703e2;
        public static final int emoji_1f4e3=0x7f0703e3;
        public static final int emoji_1f4e4=0x7f0703e4;
        public static final int emoji_1f4e5=0x7f0703e5;
        public static final int emoji_1f4e6=0x7f0703e6;
        public static final int emoji_1f4e7=0x7f0703e7;
        public static final int emoji_1f4e8=0x7f0703e8;
        public static final int emoji_1f4e9=0x7f0703e9;
        public static final int emoji_1f4ea=0x7f0703ea;
        public static final int emoji_1f4eb=0x7f0703eb;
        public static final int emoji_1f4ec=0x7f0703ec;
        public static final int emoji_1f4ed=0x7f0703ed;
        public static final int emoji_1f4ee=0x7f0703ee;
        public static final int emoji_1f4ef=0x7f0703ef;
        public static final int emoji_1f4f0=0x7f0703f0;
        public static final int emoji_1f4f1=0x7f0703f1;
        public static final int emoji_1f4f2=0x7f0703f2;
        public static final int emoji_1f4f3=0x7f0703f3;
        public static final int emoji_1f4f4=0x7f0703f4;
        public static final int emoji_1f4f5=0x7f0703f5;
        public static final int emoji_1f4f6=0x7f0703f6;
        public static final int emoji_1f4f7=0x7f0703f7;
        public static final int emoji_1f4f9=0x7f0703f8;
        public static final int emoji_1f4fa=0x7f0703f9;
        public static final int emoji_1f4fb=0x7f0703fa;
        public static final int emoji_1f4fc=0x7f0703fb;
        public static final int emoji_1f500=0x7f0703fc;
        public static final int emoji_1f501=0x7f0703fd;
        public static final int emoji_1f502=0x7f0703fe;
        public static final int emoji_1f503=0x7f0703ff;
        public static final int emoji_1f504=0x7f070400;

        public static final int emoji_1f505=0x7f070401;
        
        public static final int emoji_1f506=0x7f070402;
        
        public static final int emoji_1f507=0x7f070403;
        
        public static final int emoji_1f508=0x7f070404;
        
        public static final int emoji_1f509=0x7f070405;
        
        public static final int emoji_1f50a=0x7f070406;

        public static final int emoji_1f50b=0x7f070407;
        public static final int emoji_1f50c=0x7f070408;
        public static final int emoji_1f50d=0x7f070409;
        public static final int emoji_1f50e=0x7f07040a;
        public static final int emoji_1f50f=0x7f07040b;
        public static final int emoji_1f510=0x7f07040c;
        public static final int emoji_1f511=0x7f07040d;
        public static final int emoji_1f512=0x7f07040e;
        public static final int emoji_1f513=0x7f07040f;
        public static final int emoji_1f514=0x7f070410;
        public static final int emoji_1f515=0x7f070411;
        public static final int emoji_1f516=0x7f070412;
        public static final int emoji_1f517=0x7f070413;
        public static final int emoji_1f518=0x7f070414;
        public static final int emoji_1f519=0x7f070415;
        public static final int emoji_1f51a=0x7f070416;
        public static final int emoji_1f51b=0x7f070417;
        public static final int emoji_1f51c=0x7f070418;
        public static final int emoji_1f51d=0x7f070419;
        public static final int emoji_1f51e=0x7f07041a;
        public static final int emoji_1f51f=0x7f07041b;
        public static final int emoji_1f520=0x7f07041c;
        public static final int emoji_1f521=0x7f07041d;
        public static final int emoji_1f522=0x7f07041e;
        public static final int emoji_1f523=0x7f07041f;
        public static final int emoji_1f524=0x7f070420;
        public static final int emoji_1f525=0x7f070421;
        public static final int emoji_1f526=0x7f070422;
        public static final int emoji_1f527=0x7f070423;
        public static final int emoji_1f528=0x7f070424;
        public static final int emoji_1f529=0x7f070425;
        public static final int emoji_1f52a=0x7f070426;
        public static final int emoji_1f52b=0x7f070427;
        public static final int emoji_1f52c=0x7f070428;
        public static final int emoji_1f52d=0x7f070429;
        public static final int emoji_1f52e=0x7f07042a;
        public static final int emoji_1f52f=0x7f07042b;
        public static final int emoji_1f530=0x7f07042c;
        public static final int emoji_1f531=0x7f07042d;
        public static final int emoji_1f532=0x7f07042e;
        public static final int emoji_1f533=0x7f07042f;
        public static final int emoji_1f534=0x7f070430;
        public static final int emoji_1f535=0x7f070431;
        public static final int emoji_1f536=0x7f070432;
        public static final int emoji_1f537=0x7f070433;
        public static final int emoji_1f538=0x7f070434;
        public static final int emoji_1f539=0x7f070435;
        public static final int emoji_1f53a=0x7f070436;
        public static final int emoji_1f53b=0x7f070437;
        public static final int emoji_1f53c=0x7f070438;
        public static final int emoji_1f53d=0x7f070439;
        public static final int emoji_1f550=0x7f07043a;
        public static final int emoji_1f551=0x7f07043b;
        public static final int emoji_1f552=0x7f07043c;
        public static final int emoji_1f553=0x7f07043d;
        public static final int emoji_1f554=0x7f07043e;
        public static final int emoji_1f555=0x7f07043f;
        public static final int emoji_1f556=0x7f070440;
        public static final int emoji_1f557=0x7f070441;
        public static final int emoji_1f558=0x7f070442;
        public static final int emoji_1f559=0x7f070443;
        public static final int emoji_1f55a=0x7f070444;
        public static final int emoji_1f55b=0x7f070445;
        public static final int emoji_1f55c=0x7f070446;
        public static final int emoji_1f55d=0x7f070447;
        public static final int emoji_1f55e=0x7f070448;
        public static final int emoji_1f55f=0x7f070449;
        public static final int emoji_1f560=0x7f07044a;
        public static final int emoji_1f561=0x7f07044b;
        public static final int emoji_1f562=0x7f07044c;
        public static final int emoji_1f563=0x7f07044d;
        public static final int emoji_1f564=0x7f07044e;
        public static final int emoji_1f565=0x7f07044f;
        public static final int emoji_1f566=0x7f070450;
        public static final int emoji_1f567=0x7f070451;
        public static final int emoji_1f5fb=0x7f070452;
        public static final int emoji_1f5fc=0x7f070453;
        public static final int emoji_1f5fd=0x7f070454;
        public static final int emoji_1f5fe=0x7f070455;
        public static final int emoji_1f5ff=0x7f070456;
        public static final int emoji_1f600=0x7f070457;
        public static final int emoji_1f601=0x7f070458;
        public static final int emoji_1f602=0x7f070459;
        public static final int emoji_1f603=0x7f07045a;
        public static final int emoji_1f604=0x7f07045b;
        public static final int emoji_1f605=0x7f07045c;
        public static final int emoji_1f606=0x7f07045d;
        public static final int emoji_1f607=0x7f07045e;
        public static final int emoji_1f608=0x7f07045f;
        public static final int emoji_1f609=0x7f070460;
        public static final int emoji_1f60a=0x7f070461;
        public static final int emoji_1f60b=0x7f070462;
        public static final int emoji_1f60c=0x7f070463;
        public static final int emoji_1f60d=0x7f070464;
		public static final int emoji_1f60e=0x7f070465;
        public static final int emoji_1f60f=0x7f070466;
        public static final int emoji_1f610=0x7f070467;
        public static final int emoji_1f611=0x7f070468;
        public static final int emoji_1f612=0x7f070469;
        public static final int emoji_1f613=0x7f07046a;
        public static final int emoji_1f614=0x7f07046b;
        public static final int emoji_1f615=0x7f07046c;
        public static final int emoji_1f616=0x7f07046d;
        public static final int emoji_1f617=0x7f07046e;
        public static final int emoji_1f618=0x7f07046f;
        public static final int emoji_1f619=0x7f070470;
        public static final int emoji_1f61a=0x7f070471;
        public static final int emoji_1f61b=0x7f070472;
        public static final int emoji_1f61c=0x7f070473;
        public static final int emoji_1f61d=0x7f070474;
        public static final int emoji_1f61e=0x7f070475;
        public static final int emoji_1f61f=0x7f070476;
        public static final int emoji_1f620=0x7f070477;
        public static final int emoji_1f621=0x7f070478;
        public static final int emoji_1f622=0x7f070479;
        public static final int emoji_1f623=0x7f07047a;
        public static final int emoji_1f624=0x7f07047b;
        public static final int emoji_1f625=0x7f07047c;
        public static final int emoji_1f626=0x7f07047d;
        public static final int emoji_1f627=0x7f07047e;
        public static final int emoji_1f628=0x7f07047f;
        public static final int emoji_1f629=0x7f070480;
        public static final int emoji_1f62a=0x7f070481;
        public static final int emoji_1f62b=0x7f070482;
        public static final int emoji_1f62c=0x7f070483;
        public static final int emoji_1f62d=0x7f070484;
        public static final int emoji_1f62e=0x7f070485;
        public static final int emoji_1f62f=0x7f070486;
        public static final int emoji_1f630=0x7f070487;
        public static final int emoji_1f631=0x7f070488;
        public static final int emoji_1f632=0x7f070489;
		public static final int emoji_1f633=0x7f07048a;
        public static final int emoji_1f634=0x7f07048b;
        public static final int emoji_1f635=0x7f07048c;
        public static final int emoji_1f636=0x7f07048d;
        public static final int emoji_1f637=0x7f07048e;
        public static final int emoji_1f638=0x7f07048f;
        public static final int emoji_1f639=0x7f070490;
        public static final int emoji_1f63a=0x7f070491;
        public static final int emoji_1f63b=0x7f070492;
        public static final int emoji_1f63c=0x7f070493;
        public static final int emoji_1f63d=0x7f070494;
        public static final int emoji_1f63e=0x7f070495;
        public static final int emoji_1f63f=0x7f070496;
        public static final int emoji_1f640=0x7f070497;
        public static final int emoji_1f645=0x7f070498;
        public static final int emoji_1f646=0x7f070499;
        public static final int emoji_1f647=0x7f07049a;
        public static final int emoji_1f648=0x7f07049b;
		public static final int emoji_1f649=0x7f07049c;
        public static final int emoji_1f64a=0x7f07049d;
        public static final int emoji_1f64b=0x7f07049e;
        public static final int emoji_1f64c=0x7f07049f;
        public static final int emoji_1f64d=0x7f0704a0;
        public static final int emoji_1f64e=0x7f0704a1;
        public static final int emoji_1f64f=0x7f0704a2;
        public static final int emoji_1f680=0x7f0704a3;
        public static final int emoji_1f681=0x7f0704a4;
        public static final int emoji_1f682=0x7f0704a5;
        public static final int emoji_1f683=0x7f0704a6;
        public static final int emoji_1f684=0x7f0704a7;
        public static final int emoji_1f685=0x7f0704a8;
        public static final int emoji_1f686=0x7f0704a9;
        public static final int emoji_1f687=0x7f0704aa;
        public static final int emoji_1f688=0x7f0704ab;
        public static final int emoji_1f689=0x7f0704ac;
        public static final int emoji_1f68a=0x7f0704ad;
        public static final int emoji_1f68b=0x7f0704ae;
		public static final int emoji_1f68c=0x7f0704af;
        public static final int emoji_1f68d=0x7f0704b0;
        public static final int emoji_1f68e=0x7f0704b1;
        public static final int emoji_1f68f=0x7f0704b2;
        public static final int emoji_1f690=0x7f0704b3;
        public static final int emoji_1f691=0x7f0704b4;
        public static final int emoji_1f692=0x7f0704b5;
        public static final int emoji_1f693=0x7f0704b6;
        public static final int emoji_1f694=0x7f0704b7;
        public static final int emoji_1f695=0x7f0704b8;
        public static final int emoji_1f696=0x7f0704b9;
        public static final int emoji_1f697=0x7f0704ba;
        public static final int emoji_1f698=0x7f0704bb;
        public static final int emoji_1f699=0x7f0704bc;
        public static final int emoji_1f69a=0x7f0704bd;
        public static final int emoji_1f69b=0x7f0704be;
        public static final int emoji_1f69c=0x7f0704bf;
        public static final int emoji_1f69d=0x7f0704c0;
        public static final int emoji_1f69e=0x7f0704c1;
        public static final int emoji_1f69f=0x7f0704c2;
        public static final int emoji_1f6a0=0x7f0704c3;
		public static final int emoji_1f6a1=0x7f0704c4;
        public static final int emoji_1f6a2=0x7f0704c5;
        public static final int emoji_1f6a3=0x7f0704c6;
        public static final int emoji_1f6a4=0x7f0704c7;
        public static final int emoji_1f6a5=0x7f0704c8;
        public static final int emoji_1f6a6=0x7f0704c9;
        public static final int emoji_1f6a7=0x7f0704ca;
        public static final int emoji_1f6a8=0x7f0704cb;
        public static final int emoji_1f6a9=0x7f0704cc;
        public static final int emoji_1f6aa=0x7f0704cd;
        public static final int emoji_1f6ab=0x7f0704ce;
		public static final int emoji_1f6ac=0x7f0704cf;
        public static final int emoji_1f6ad=0x7f0704d0;
        public static final int emoji_1f6ae=0x7f0704d1;
        public static final int emoji_1f6af=0x7f0704d2;
        public static final int emoji_1f6b0=0x7f0704d3;
        public static final int emoji_1f6b1=0x7f0704d4;
        public static final int emoji_1f6b2=0x7f0704d5;
        public static final int emoji_1f6b3=0x7f0704d6;
        public static final int emoji_1f6b4=0x7f0704d7;
        public static final int emoji_1f6b5=0x7f0704d8;
        public static final int emoji_1f6b6=0x7f0704d9;
        public static final int emoji_1f6b7=0x7f0704da;
		public static final int emoji_1f6b8=0x7f0704db;
        public static final int emoji_1f6b9=0x7f0704dc;
        public static final int emoji_1f6ba=0x7f0704dd;
        public static final int emoji_1f6bb=0x7f0704de;
        public static final int emoji_1f6bc=0x7f0704df;
        public static final int emoji_1f6bd=0x7f0704e0;
        public static final int emoji_1f6be=0x7f0704e1;
        public static final int emoji_1f6bf=0x7f0704e2;
        public static final int emoji_1f6c0=0x7f0704e3;
        public static final int emoji_1f6c1=0x7f0704e4;
        public static final int emoji_1f6c2=0x7f0704e5;
		public static final int emoji_1f6c3=0x7f0704e6;
        public static final int emoji_1f6c4=0x7f0704e7;
        public static final int emoji_1f6c5=0x7f0704e8;
        public static final int emoji_203c=0x7f0704e9;
        public static final int emoji_2049=0x7f0704ea;
        public static final int emoji_2122=0x7f0704eb;
        public static final int emoji_2139=0x7f0704ec;
        public static final int emoji_2194=0x7f0704ed;
        public static final int emoji_2195=0x7f0704ee;
        public static final int emoji_2196=0x7f0704ef;
        public static final int emoji_2197=0x7f0704f0;
		public static final int emoji_2198=0x7f0704f1;
        public static final int emoji_2199=0x7f0704f2;
        public static final int emoji_21a9=0x7f0704f3;
        public static final int emoji_21aa=0x7f0704f4;
        public static final int emoji_231a=0x7f0704f5;
        public static final int emoji_231b=0x7f0704f6;
        public static final int emoji_23e9=0x7f0704f7;
        public static final int emoji_23ea=0x7f0704f8;
        public static final int emoji_23eb=0x7f0704f9;
        public static final int emoji_23ec=0x7f0704fa;
        public static final int emoji_23f0=0x7f0704fb;
		public static final int emoji_23f3=0x7f0704fc;
        public static final int emoji_24c2=0x7f0704fd;
        public static final int emoji_25aa=0x7f0704fe;
        public static final int emoji_25ab=0x7f0704ff;
        public static final int emoji_25b6=0x7f070500;
        public static final int emoji_25c0=0x7f070501;
        public static final int emoji_25fb=0x7f070502;
        public static final int emoji_25fc=0x7f070503;
        public static final int emoji_25fd=0x7f070504;
        public static final int emoji_25fe=0x7f070505;
		public static final int emoji_2600=0x7f070506;
        public static final int emoji_2601=0x7f070507;
        public static final int emoji_260e=0x7f070508;
        public static final int emoji_2611=0x7f070509;
        public static final int emoji_2614=0x7f07050a;
        public static final int emoji_2615=0x7f07050b;
        public static final int emoji_261d=0x7f07050c;
        public static final int emoji_263a=0x7f07050d;
        public static final int emoji_2648=0x7f07050e;
        public static final int emoji_2649=0x7f07050f;
        public static final int emoji_264a=0x7f070510;
		public static final int emoji_264b=0x7f070511;
        public static final int emoji_264c=0x7f070512;
        public static final int emoji_264d=0x7f070513;
        public static final int emoji_264e=0x7f070514;
        public static final int emoji_264f=0x7f070515;
        public static final int emoji_2650=0x7f070516;
        public static final int emoji_2651=0x7f070517;
        public static final int emoji_2652=0x7f070518;
        public static final int emoji_2653=0x7f070519;
        public static final int emoji_2660=0x7f07051a;
		public static final int emoji_2663=0x7f07051b;
        public static final int emoji_2665=0x7f07051c;
        public static final int emoji_2666=0x7f07051d;
        public static final int emoji_2668=0x7f07051e;
        public static final int emoji_267b=0x7f07051f;
        public static final int emoji_267f=0x7f070520;
        public static final int emoji_2693=0x7f070521;
        public static final int emoji_26a0=0x7f070522;
        public static final int emoji_26a1=0x7f070523;
        public static final int emoji_26aa=0x7f070524;
		public static final int emoji_26ab=0x7f070525;
        public static final int emoji_26bd=0x7f070526;
        public static final int emoji_26be=0x7f070527;
        public static final int emoji_26c4=0x7f070528;
        public static final int emoji_26c5=0x7f070529;
        public static final int emoji_26ce=0x7f07052a;
        public static final int emoji_26d4=0x7f07052b;
        public static final int emoji_26ea=0x7f07052c;
        public static final int emoji_26f2=0x7f07052d;
        public static final int emoji_26f3=0x7f07052e;
		public static final int emoji_26f5=0x7f07052f;
        public static final int emoji_26fa=0x7f070530;
        public static final int emoji_26fd=0x7f070531;
        public static final int emoji_2702=0x7f070532;
        public static final int emoji_2705=0x7f070533;
        public static final int emoji_2708=0x7f070534;
        public static final int emoji_2709=0x7f070535;
        public static final int emoji_270a=0x7f070536;
		public static final int emoji_270b=0x7f070537;
        public static final int emoji_270c=0x7f070538;
        public static final int emoji_270f=0x7f070539;
        public static final int emoji_2712=0x7f07053a;
        public static final int emoji_2714=0x7f07053b;
        public static final int emoji_2716=0x7f07053c;
        public static final int emoji_2728=0x7f07053d;
        public static final int emoji_2733=0x7f07053e;
        public static final int emoji_2734=0x7f07053f;
        public static final int emoji_2744=0x7f070540;
		public static final int emoji_2747=0x7f070541;
        public static final int emoji_274c=0x7f070542;
        public static final int emoji_274e=0x7f070543;
        public static final int emoji_2753=0x7f070544;
        public static final int emoji_2754=0x7f070545;
        public static final int emoji_2755=0x7f070546;
        public static final int emoji_2757=0x7f070547;
        public static final int emoji_2764=0x7f070548;
        public static final int emoji_2795=0x7f070549;
        public static final int emoji_2796=0x7f07054a;
		public static final int emoji_2797=0x7f07054b;
        public static final int emoji_27a1=0x7f07054c;
        public static final int emoji_27b0=0x7f07054d;
        public static final int emoji_27bf=0x7f07054e;
        public static final int emoji_2934=0x7f07054f;
        public static final int emoji_2935=0x7f070550;
        public static final int emoji_2b05=0x7f070551;
        public static final int emoji_2b06=0x7f070552;
        public static final int emoji_2b07=0x7f070553;
        public static final int emoji_2b1b=0x7f070554;
		public static final int emoji_2b1c=0x7f070555;
        public static final int emoji_2b50=0x7f070556;
        public static final int emoji_2b55=0x7f070557;
        public static final int emoji_3030=0x7f070558;
        public static final int emoji_303d=0x7f070559;
        public static final int emoji_3297=0x7f07055a;
        public static final int emoji_3299=0x7f07055b;
        public static final int emoji_del = 0x7f07055c;
        public static final int emoji_switch_emoji=0x7f07055d;
        public static final int emoji_switch_kb=0x7f07055e;
        public static final int notification_action_background=0x7f070789;
        public static final int notification_bg=0x7f07078a;
        public static final int notification_bg_low=0x7f07078b;
        public static final int notification_bg_low_normal=0x7f07078c;
		public static final int notification_bg_low_pressed=0x7f07078d;
        public static final int notification_bg_normal=0x7f07078e;
        public static final int notification_bg_normal_pressed=0x7f07078f;
        public static final int notification_icon_background=0x7f070790;
        public static final int notification_template_icon_bg=0x7f070791;
        public static final int notification_template_icon_low_bg=0x7f070792;
        public static final int notification_tile_bg=0x7f070793;
        public static final int notify_panel_notification_icon_bg=0x7f070794;

	}
}
