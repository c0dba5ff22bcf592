/*
 * Holds fixed integer lookup tables: int arrays named ATTRS_n, and int constants that name
 * positions inside 32 of those arrays. Nothing here computes anything; every member is a public
 * static final field. The int constants are compile-time constants, and the arrays are built once,
 * in textual order, when the class is first initialized. A caller picks an array and reads
 * ATTRS_n[ATTRS_n_INDEX_k]. Constants and arrays are tied only by name, so reordering, inserting
 * or removing an array entry silently changes what every later index constant for that array
 * points at.
 */
package app.res.styles;

/**
 * Styleable attribute sets and the positions of single attributes within them.
 * ATTRS_n_INDEX_k is the index k into the array ATTRS_n.
 */
public final class StyleableAttrs {
    /**
     * ATTRS_120 has 10 entries, and constants for it cover every position 0 through 9. This one
     * gives ATTRS_120[0], which is 16843039. Because each of these fields is a constant variable
     * initialized by a literal, javac copies its value into any class that uses it. Changing the
     * value here therefore has no effect on already compiled callers until they are rebuilt.
     */
    public static final int ATTRS_120_INDEX_0 = 0;
    /**
     * ATTRS_76 has 10 entries, but its constants skip positions 0 and 5. This one reads
     * ATTRS_76[1], which is 2130968935. Positions 0 (16843277) and 5 (2130969425) have no named
     * index in this class.
     */
    public static final int ATTRS_76_INDEX_1 = 1;
    /**
     * ATTRS_88 has 5 entries, and its constants cover all of them, positions 0 to 4. Index 2 reads
     * 2130969419.
     */
    public static final int ATTRS_88_INDEX_2 = 2;
    /**
     * Worked lookup for ATTRS_29: positions 0 to 6 hold the seven values below 2130968770, and the
     * run then continues 770, 771, 775, 776, 780, 782, 784, 788. Counting on from position 7 puts
     * 2130968788 at position 14, so ATTRS_29[ATTRS_29_INDEX_14] is 2130968788.
     */
    public static final int ATTRS_29_INDEX_14 = 14;
    /**
     * Worked lookup for ATTRS_34: positions 0 to 3 hold 2130968825, 826, 827 and 899, positions 4
     * to 11 hold 2130969018 to 2130969025, and then come 9033, 9114, 9359 and 9503. So position 15
     * reads 2130969503.
     */
    public static final int ATTRS_34_INDEX_15 = 15;
    /**
     * ATTRS_132 starts with seven entries below 2130968687, then the run 2130968687 to 2130968697.
     * Position 7 is 687, so position 16 is 687 + 9, which is 2130968696.
     */
    public static final int ATTRS_132_INDEX_16 = 16;
    /**
     * ATTRS_132 has 72 entries, so valid positions are 0 to 71. Position 70 holds 2130969609. The
     * constant is an int like any other, so the compiler cannot check that it stays below the
     * array's length.
     */
    public static final int ATTRS_132_INDEX_70 = 70;
    public static final int ATTRS_120_INDEX_1 = 1;
    public static final int ATTRS_76_INDEX_2 = 2;
    public static final int ATTRS_88_INDEX_3 = 3;
    public static final int ATTRS_29_INDEX_15 = 15;
    public static final int ATTRS_34_INDEX_16 = 16;
    public static final int ATTRS_132_INDEX_17 = 17;
    /**
     * Position 71 is the last entry of ATTRS_132 (2130969610). Java checks array bounds at run
     * time, so an index of 72 or more would throw ArrayIndexOutOfBoundsException on the read, not
     * when the class is compiled.
     */
    public static final int ATTRS_132_INDEX_71 = 71;
    public static final int ATTRS_120_INDEX_2 = 2;
    public static final int ATTRS_76_INDEX_3 = 3;
    public static final int ATTRS_88_INDEX_4 = 4;
    public static final int ATTRS_29_INDEX_16 = 16;
    public static final int ATTRS_34_INDEX_17 = 17;
    public static final int ATTRS_132_INDEX_18 = 18;
    public static final int ATTRS_120_INDEX_3 = 3;
    public static final int ATTRS_76_INDEX_4 = 4;
    public static final int ATTRS_29_INDEX_17 = 17;
    public static final int ATTRS_34_INDEX_18 = 18;
    public static final int ATTRS_132_INDEX_19 = 19;
    /**
     * ATTRS_133 has 3 entries, and constants for it cover all of them. ATTRS_133[0] is 16842804,
     * the same value found at position 0 of ATTRS_29, ATTRS_86 and several other arrays. A value's
     * position is specific to each array, so an index constant must only be used with the array in
     * its own name.
     */
    public static final int ATTRS_133_INDEX_0 = 0;
    public static final int ATTRS_120_INDEX_4 = 4;
    /**
     * ATTRS_76 jumps from index 4 straight to 6. Position 5 of ATTRS_76 holds 2130969425 and has
     * no named constant, so that entry can only be read with a literal index.
     */
    public static final int ATTRS_76_INDEX_6 = 6;
    public static final int ATTRS_29_INDEX_18 = 18;
    public static final int ATTRS_34_INDEX_19 = 19;
    public static final int ATTRS_132_INDEX_20 = 20;
    public static final int ATTRS_133_INDEX_1 = 1;
    public static final int ATTRS_120_INDEX_5 = 5;
    public static final int ATTRS_76_INDEX_7 = 7;
    public static final int ATTRS_29_INDEX_19 = 19;
    public static final int ATTRS_34_INDEX_20 = 20;
    public static final int ATTRS_132_INDEX_21 = 21;
    public static final int ATTRS_133_INDEX_2 = 2;
    public static final int ATTRS_120_INDEX_6 = 6;
    public static final int ATTRS_76_INDEX_8 = 8;
    public static final int ATTRS_29_INDEX_20 = 20;
    public static final int ATTRS_34_INDEX_21 = 21;
    public static final int ATTRS_132_INDEX_22 = 22;
    public static final int ATTRS_120_INDEX_7 = 7;
    public static final int ATTRS_76_INDEX_9 = 9;
    public static final int ATTRS_29_INDEX_21 = 21;
    public static final int ATTRS_34_INDEX_22 = 22;
    public static final int ATTRS_132_INDEX_23 = 23;
    public static final int ATTRS_120_INDEX_8 = 8;
    public static final int ATTRS_29_INDEX_22 = 22;
    public static final int ATTRS_34_INDEX_23 = 23;
    public static final int ATTRS_132_INDEX_24 = 24;
    public static final int ATTRS_120_INDEX_9 = 9;
    /**
     * ATTRS_77 has 10 entries, and its constants cover every position. Its first four values,
     * 16843191 to 16843194, also occur in ATTRS_74, but there at positions 1 to 4. That shift is
     * why ATTRS_77_INDEX_0 and ATTRS_74_INDEX_1 differ even though they read the same value.
     */
    public static final int ATTRS_77_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_23 = 23;
    public static final int ATTRS_132_INDEX_25 = 25;
    /**
     * ATTRS_24 has 24 entries. Constants cover positions 0 to 21 and position 23, but not 22. This
     * constant reads ATTRS_24[0], which is 16843039.
     */
    public static final int ATTRS_24_INDEX_0 = 0;
    public static final int ATTRS_77_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_24 = 24;
    /**
     * ATTRS_35 is a two-entry array, 2130969217 and 2130969218, and its two constants name both
     * positions.
     */
    public static final int ATTRS_35_INDEX_0 = 0;
    public static final int ATTRS_132_INDEX_26 = 26;
    public static final int ATTRS_24_INDEX_1 = 1;
    public static final int ATTRS_77_INDEX_2 = 2;
    public static final int ATTRS_29_INDEX_25 = 25;
    public static final int ATTRS_35_INDEX_1 = 1;
    public static final int ATTRS_132_INDEX_27 = 27;
    public static final int ATTRS_24_INDEX_2 = 2;
    public static final int ATTRS_77_INDEX_3 = 3;
    public static final int ATTRS_29_INDEX_26 = 26;
    public static final int ATTRS_132_INDEX_28 = 28;
    public static final int ATTRS_24_INDEX_3 = 3;
    public static final int ATTRS_77_INDEX_4 = 4;
    public static final int ATTRS_29_INDEX_27 = 27;
    public static final int ATTRS_132_INDEX_29 = 29;
    public static final int ATTRS_24_INDEX_4 = 4;
    public static final int ATTRS_77_INDEX_5 = 5;
    public static final int ATTRS_29_INDEX_28 = 28;
    public static final int ATTRS_132_INDEX_30 = 30;
    public static final int ATTRS_24_INDEX_5 = 5;
    public static final int ATTRS_77_INDEX_6 = 6;
    public static final int ATTRS_29_INDEX_29 = 29;
    public static final int ATTRS_132_INDEX_31 = 31;
    public static final int ATTRS_24_INDEX_6 = 6;
    public static final int ATTRS_77_INDEX_7 = 7;
    public static final int ATTRS_29_INDEX_30 = 30;
    public static final int ATTRS_132_INDEX_32 = 32;
    public static final int ATTRS_24_INDEX_7 = 7;
    public static final int ATTRS_77_INDEX_8 = 8;
    public static final int ATTRS_29_INDEX_31 = 31;
    public static final int ATTRS_132_INDEX_33 = 33;
    public static final int ATTRS_24_INDEX_8 = 8;
    public static final int ATTRS_77_INDEX_9 = 9;
    public static final int ATTRS_29_INDEX_32 = 32;
    public static final int ATTRS_132_INDEX_34 = 34;
    /**
     * ATTRS_73 has 6 entries, and its six constants cover positions 0 to 5. Position 0 is
     * 16843296.
     */
    public static final int ATTRS_73_INDEX_0 = 0;
    public static final int ATTRS_24_INDEX_9 = 9;
    public static final int ATTRS_29_INDEX_33 = 33;
    public static final int ATTRS_132_INDEX_35 = 35;
    /**
     * ATTRS_130 has 16 entries, but its constants name only positions 0 to 10, 12 and 14. The
     * unnamed positions 11, 13 and 15 hold 16844165, 2130969112 and 2130969708.
     */
    public static final int ATTRS_130_INDEX_0 = 0;
    public static final int ATTRS_73_INDEX_1 = 1;
    public static final int ATTRS_24_INDEX_10 = 10;
    public static final int ATTRS_29_INDEX_34 = 34;
    public static final int ATTRS_132_INDEX_36 = 36;
    /**
     * ATTRS_79 has 11 entries. Its constants name every position except 5, which holds 2130968751
     * (the same value that sits at ATTRS_82[0]).
     */
    public static final int ATTRS_79_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_1 = 1;
    public static final int ATTRS_73_INDEX_2 = 2;
    public static final int ATTRS_24_INDEX_11 = 11;
    public static final int ATTRS_29_INDEX_35 = 35;
    public static final int ATTRS_132_INDEX_37 = 37;
    /**
     * ATTRS_107 has a single entry, 2130969335, so 0 is its only valid index. The same value is at
     * position 1 of ATTRS_33.
     */
    public static final int ATTRS_107_INDEX_0 = 0;
    public static final int ATTRS_79_INDEX_1 = 1;
    public static final int ATTRS_130_INDEX_2 = 2;
    public static final int ATTRS_73_INDEX_3 = 3;
    public static final int ATTRS_24_INDEX_12 = 12;
    public static final int ATTRS_29_INDEX_36 = 36;
    public static final int ATTRS_132_INDEX_38 = 38;
    public static final int ATTRS_79_INDEX_2 = 2;
    public static final int ATTRS_130_INDEX_3 = 3;
    public static final int ATTRS_73_INDEX_4 = 4;
    public static final int ATTRS_24_INDEX_13 = 13;
    public static final int ATTRS_29_INDEX_37 = 37;
    public static final int ATTRS_132_INDEX_39 = 39;
    public static final int ATTRS_79_INDEX_3 = 3;
    public static final int ATTRS_130_INDEX_4 = 4;
    public static final int ATTRS_73_INDEX_5 = 5;
    public static final int ATTRS_24_INDEX_14 = 14;
    /**
     * ATTRS_29 has 42 entries. Its constants go from 37 straight to 39, leaving position 38
     * (2130969532) unnamed, and reach up to 41, the last entry (2130969709).
     */
    public static final int ATTRS_29_INDEX_39 = 39;
    public static final int ATTRS_132_INDEX_40 = 40;
    public static final int ATTRS_79_INDEX_4 = 4;
    public static final int ATTRS_130_INDEX_5 = 5;
    /**
     * ATTRS_48 holds 2130968666 and 2130968667. ATTRS_50 holds only 2130968666. ATTRS_48_INDEX_0
     * and ATTRS_50_INDEX_0 are therefore both 0 and read the same value, each from its own array.
     */
    public static final int ATTRS_48_INDEX_0 = 0;
    public static final int ATTRS_24_INDEX_15 = 15;
    public static final int ATTRS_29_INDEX_40 = 40;
    public static final int ATTRS_132_INDEX_41 = 41;
    /**
     * ATTRS_74 has 22 entries, and its constants name positions 0 to 16 and 19 to 21. Positions 17
     * and 18 hold 2130969524 and 2130969532, which have no constant here.
     */
    public static final int ATTRS_74_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_6 = 6;
    public static final int ATTRS_48_INDEX_1 = 1;
    public static final int ATTRS_79_INDEX_6 = 6;
    public static final int ATTRS_24_INDEX_16 = 16;
    public static final int ATTRS_29_INDEX_41 = 41;
    public static final int ATTRS_132_INDEX_42 = 42;
    public static final int ATTRS_74_INDEX_1 = 1;
    public static final int ATTRS_130_INDEX_7 = 7;
    public static final int ATTRS_79_INDEX_7 = 7;
    public static final int ATTRS_24_INDEX_17 = 17;
    public static final int ATTRS_132_INDEX_43 = 43;
    public static final int ATTRS_24_INDEX_18 = 18;
    public static final int ATTRS_74_INDEX_2 = 2;
    /**
     * ATTRS_49 has 24 entries. Named positions are 0 to 7, 15 to 19, 22 and 23. The unnamed gaps
     * are 8 to 14 (2130969050 through 2130969060) and 20 to 21 (2130969524, 2130969532).
     */
    public static final int ATTRS_49_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_8 = 8;
    public static final int ATTRS_79_INDEX_8 = 8;
    /**
     * ATTRS_112 has a single entry, 2130968673, so this index is its only valid one.
     */
    public static final int ATTRS_112_INDEX_0 = 0;
    public static final int ATTRS_132_INDEX_44 = 44;
    public static final int ATTRS_130_INDEX_9 = 9;
    public static final int ATTRS_79_INDEX_9 = 9;
    public static final int ATTRS_49_INDEX_1 = 1;
    public static final int ATTRS_74_INDEX_3 = 3;
    public static final int ATTRS_24_INDEX_19 = 19;
    public static final int ATTRS_132_INDEX_45 = 45;
    public static final int ATTRS_130_INDEX_10 = 10;
    /**
     * ATTRS_32 holds 2130968810 and 2130968813, and its two constants cover both.
     */
    public static final int ATTRS_32_INDEX_0 = 0;
    public static final int ATTRS_24_INDEX_20 = 20;
    public static final int ATTRS_74_INDEX_4 = 4;
    public static final int ATTRS_49_INDEX_2 = 2;
    public static final int ATTRS_79_INDEX_10 = 10;
    public static final int ATTRS_132_INDEX_46 = 46;
    public static final int ATTRS_132_INDEX_47 = 47;
    public static final int ATTRS_49_INDEX_3 = 3;
    public static final int ATTRS_74_INDEX_5 = 5;
    public static final int ATTRS_130_INDEX_12 = 12;
    public static final int ATTRS_32_INDEX_1 = 1;
    public static final int ATTRS_24_INDEX_21 = 21;
    /**
     * ATTRS_24_INDEX_21 and ATTRS_24_INDEX_23 exist, but there is no INDEX_22. ATTRS_24[22] is
     * 2130969532, and position 23, the last entry, is 2130969536.
     */
    public static final int ATTRS_24_INDEX_23 = 23;
    public static final int ATTRS_74_INDEX_6 = 6;
    public static final int ATTRS_132_INDEX_48 = 48;
    /**
     * ATTRS_115 has 10 entries, all at or above 2130968904, and its constants name every position
     * 0 to 9.
     */
    public static final int ATTRS_115_INDEX_0 = 0;
    public static final int ATTRS_130_INDEX_14 = 14;
    public static final int ATTRS_49_INDEX_4 = 4;
    public static final int ATTRS_49_INDEX_5 = 5;
    public static final int ATTRS_115_INDEX_1 = 1;
    public static final int ATTRS_33_INDEX_0 = 0;
    public static final int ATTRS_74_INDEX_7 = 7;
    public static final int ATTRS_132_INDEX_49 = 49;
    public static final int ATTRS_74_INDEX_8 = 8;
    /**
     * ATTRS_131 has one entry, 2130969703. Any index other than 0 throws at run time.
     */
    public static final int ATTRS_131_INDEX_0 = 0;
    public static final int ATTRS_33_INDEX_1 = 1;
    public static final int ATTRS_49_INDEX_6 = 6;
    public static final int ATTRS_115_INDEX_2 = 2;
    /**
     * ATTRS_82 holds 2130968751 and 2130969788. The second value also sits alone in ATTRS_127 and
     * at position 10 of ATTRS_79, so each of those needs its own index.
     */
    public static final int ATTRS_82_INDEX_0 = 0;
    public static final int ATTRS_132_INDEX_50 = 50;
    public static final int ATTRS_74_INDEX_9 = 9;
    public static final int ATTRS_49_INDEX_7 = 7;
    public static final int ATTRS_115_INDEX_3 = 3;
    public static final int ATTRS_33_INDEX_2 = 2;
    public static final int ATTRS_82_INDEX_1 = 1;
    public static final int ATTRS_132_INDEX_51 = 51;
    public static final int ATTRS_74_INDEX_10 = 10;
    public static final int ATTRS_115_INDEX_4 = 4;
    /**
     * ATTRS_132[0] is 16842766. That value opens ATTRS_49, ATTRS_75, ATTRS_118 and other arrays as
     * well, and all of those arrays share index 0 for it by coincidence of order, not by any link
     * in the code.
     */
    public static final int ATTRS_132_INDEX_0 = 0;
    public static final int ATTRS_49_INDEX_15 = 15;
    public static final int ATTRS_132_INDEX_52 = 52;
    public static final int ATTRS_34_INDEX_0 = 0;
    /**
     * ATTRS_83 holds just 2130969524 and 2130969532. The same consecutive pair sits at positions 8
     * and 9 of ATTRS_120, 21 and 22 of ATTRS_24, 17 and 18 of ATTRS_74, 20 and 21 of ATTRS_49, and
     * 60 and 61 of ATTRS_132. Of those, only ATTRS_120 has constants for both, and ATTRS_132 has
     * constants for neither.
     */
    public static final int ATTRS_83_INDEX_0 = 0;
    public static final int ATTRS_74_INDEX_11 = 11;
    public static final int ATTRS_49_INDEX_16 = 16;
    public static final int ATTRS_132_INDEX_1 = 1;
    /**
     * ATTRS_11 has 9 entries, and constants cover every position 0 to 8. Position 0 is 16842964.
     */
    public static final int ATTRS_11_INDEX_0 = 0;
    public static final int ATTRS_115_INDEX_5 = 5;
    public static final int ATTRS_132_INDEX_53 = 53;
    public static final int ATTRS_29_INDEX_0 = 0;
    public static final int ATTRS_34_INDEX_1 = 1;
    public static final int ATTRS_83_INDEX_1 = 1;
    public static final int ATTRS_74_INDEX_12 = 12;
    public static final int ATTRS_49_INDEX_17 = 17;
    public static final int ATTRS_11_INDEX_1 = 1;
    public static final int ATTRS_132_INDEX_2 = 2;
    public static final int ATTRS_115_INDEX_6 = 6;
    public static final int ATTRS_132_INDEX_54 = 54;
    public static final int ATTRS_49_INDEX_18 = 18;
    public static final int ATTRS_115_INDEX_7 = 7;
    public static final int ATTRS_74_INDEX_13 = 13;
    public static final int ATTRS_34_INDEX_2 = 2;
    public static final int ATTRS_29_INDEX_1 = 1;
    public static final int ATTRS_132_INDEX_3 = 3;
    public static final int ATTRS_11_INDEX_2 = 2;
    public static final int ATTRS_132_INDEX_55 = 55;
    public static final int ATTRS_49_INDEX_19 = 19;
    public static final int ATTRS_11_INDEX_3 = 3;
    public static final int ATTRS_74_INDEX_14 = 14;
    public static final int ATTRS_115_INDEX_8 = 8;
    public static final int ATTRS_34_INDEX_3 = 3;
    public static final int ATTRS_29_INDEX_2 = 2;
    public static final int ATTRS_132_INDEX_4 = 4;
    public static final int ATTRS_132_INDEX_56 = 56;
    public static final int ATTRS_29_INDEX_3 = 3;
    public static final int ATTRS_49_INDEX_22 = 22;
    public static final int ATTRS_74_INDEX_15 = 15;
    public static final int ATTRS_115_INDEX_9 = 9;
    public static final int ATTRS_34_INDEX_4 = 4;
    public static final int ATTRS_11_INDEX_4 = 4;
    public static final int ATTRS_132_INDEX_5 = 5;
    /**
     * ATTRS_85 and ATTRS_86 each have 3 entries, and they differ only at position 0 (16843958 and
     * 16842804). Their constants have equal values, so swapping one family for the other compiles
     * and silently reads the neighbouring array's data.
     */
    public static final int ATTRS_85_INDEX_0 = 0;
    public static final int ATTRS_132_INDEX_57 = 57;
    public static final int ATTRS_74_INDEX_16 = 16;
    public static final int ATTRS_11_INDEX_5 = 5;
    public static final int ATTRS_49_INDEX_23 = 23;
    public static final int ATTRS_29_INDEX_4 = 4;
    public static final int ATTRS_132_INDEX_6 = 6;
    public static final int ATTRS_34_INDEX_5 = 5;
    public static final int ATTRS_85_INDEX_1 = 1;
    public static final int ATTRS_132_INDEX_58 = 58;
    public static final int ATTRS_29_INDEX_5 = 5;
    public static final int ATTRS_132_INDEX_7 = 7;
    public static final int ATTRS_74_INDEX_19 = 19;
    public static final int ATTRS_34_INDEX_6 = 6;
    public static final int ATTRS_11_INDEX_6 = 6;
    public static final int ATTRS_85_INDEX_2 = 2;
    public static final int ATTRS_132_INDEX_59 = 59;
    /**
     * ATTRS_117 has 8 entries, but only positions 2 to 6 are named. Position 2 reads 16843840 and
     * position 6 reads 2130969524. Positions 0, 1 and 7 have no constant.
     */
    public static final int ATTRS_117_INDEX_2 = 2;
    public static final int ATTRS_74_INDEX_20 = 20;
    public static final int ATTRS_34_INDEX_7 = 7;
    public static final int ATTRS_132_INDEX_8 = 8;
    public static final int ATTRS_11_INDEX_7 = 7;
    public static final int ATTRS_29_INDEX_6 = 6;
    /**
     * ATTRS_50 has one entry, so 0 is its only valid index.
     */
    public static final int ATTRS_50_INDEX_0 = 0;
    public static final int ATTRS_132_INDEX_62 = 62;
    public static final int ATTRS_74_INDEX_21 = 21;
    public static final int ATTRS_34_INDEX_8 = 8;
    public static final int ATTRS_117_INDEX_3 = 3;
    public static final int ATTRS_29_INDEX_7 = 7;
    public static final int ATTRS_11_INDEX_8 = 8;
    public static final int ATTRS_132_INDEX_9 = 9;
    public static final int ATTRS_86_INDEX_0 = 0;
    public static final int ATTRS_132_INDEX_63 = 63;
    public static final int ATTRS_117_INDEX_4 = 4;
    public static final int ATTRS_86_INDEX_1 = 1;
    public static final int ATTRS_34_INDEX_9 = 9;
    public static final int ATTRS_132_INDEX_10 = 10;
    public static final int ATTRS_29_INDEX_8 = 8;
    public static final int ATTRS_132_INDEX_64 = 64;
    public static final int ATTRS_29_INDEX_9 = 9;
    public static final int ATTRS_117_INDEX_5 = 5;
    public static final int ATTRS_86_INDEX_2 = 2;
    /**
     * ATTRS_75 has 4 entries, 16842766, 2130968768, 2130969520 and 2130969559, and its constants
     * name positions 0 to 3.
     */
    public static final int ATTRS_75_INDEX_0 = 0;
    public static final int ATTRS_132_INDEX_11 = 11;
    public static final int ATTRS_34_INDEX_10 = 10;
    public static final int ATTRS_132_INDEX_65 = 65;
    public static final int ATTRS_117_INDEX_6 = 6;
    public static final int ATTRS_75_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_10 = 10;
    /**
     * ATTRS_13 holds three consecutive values, 2130969273 to 2130969275, and its constants cover
     * all three positions.
     */
    public static final int ATTRS_13_INDEX_0 = 0;
    public static final int ATTRS_132_INDEX_12 = 12;
    public static final int ATTRS_34_INDEX_11 = 11;
    public static final int ATTRS_132_INDEX_66 = 66;
    public static final int ATTRS_75_INDEX_2 = 2;
    public static final int ATTRS_132_INDEX_13 = 13;
    public static final int ATTRS_34_INDEX_12 = 12;
    /**
     * ATTRS_54 has 3 entries, 16843017, 16843264 and 2130969116, and all three positions are
     * named.
     */
    public static final int ATTRS_54_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_11 = 11;
    public static final int ATTRS_13_INDEX_1 = 1;
    public static final int ATTRS_132_INDEX_67 = 67;
    public static final int ATTRS_88_INDEX_0 = 0;
    public static final int ATTRS_34_INDEX_13 = 13;
    public static final int ATTRS_29_INDEX_12 = 12;
    public static final int ATTRS_132_INDEX_14 = 14;
    public static final int ATTRS_75_INDEX_3 = 3;
    public static final int ATTRS_13_INDEX_2 = 2;
    public static final int ATTRS_54_INDEX_1 = 1;
    public static final int ATTRS_132_INDEX_68 = 68;
    public static final int ATTRS_34_INDEX_14 = 14;
    public static final int ATTRS_88_INDEX_1 = 1;
    public static final int ATTRS_29_INDEX_13 = 13;
    public static final int ATTRS_132_INDEX_15 = 15;
    public static final int ATTRS_54_INDEX_2 = 2;
    public static final int ATTRS_132_INDEX_69 = 69;
    /**
     * ATTRS_1 is the first of the arrays, and no index constant in this class names any of its
     * positions. final fixes only which array the field refers to. Its elements can still be
     * assigned, and such a write is seen by every later reader of the field. Java assigns these
     * array fields in the order written here when the class is first initialized.
     */
    public static final int[] ATTRS_1 = {2130968642, 2130968652, 2130968653, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130968932, 2130968954, 2130968955, 2130968988, 2130969124, 2130969132, 2130969138, 2130969139, 2130969143, 2130969157, 2130969182, 2130969299, 2130969420, 2130969470, 2130969477, 2130969478, 2130969603, 2130969607, 2130969733, 2130969747};
    public static final int[] ATTRS_2 = {16842931};
    public static final int[] ATTRS_3 = {16843071};
    /**
     * ATTRS_4 has length 0. Any index into it throws, and a loop over it runs zero times.
     */
    public static final int[] ATTRS_4 = new int[0];
    public static final int[] ATTRS_5 = {2130968642, 2130968652, 2130968821, 2130969124, 2130969607, 2130969747};
    public static final int[] ATTRS_6 = {2130969015, 2130969164};
    public static final int[] ATTRS_7 = {16842994, 2130968744, 2130968747, 2130969288, 2130969289, 2130969416, 2130969547, 2130969557};
    public static final int[] ATTRS_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_9 = {16842960, 16843161};
    public static final int[] ATTRS_10 = {16843161, 16843849, 16843850, 16843851};
    public static final int[] ATTRS_11 = {16842964, 16843919, 16844096, 2130968988, 2130969016, 2130969277, 2130969278, 2130969279, 2130969592};
    public static final int[] ATTRS_12 = {2130969582, 2130969583, 2130969588, 2130969589};
    public static final int[] ATTRS_13 = {2130969273, 2130969274, 2130969275};
    /**
     * ATTRS_14 is also empty, but it is a separate array object from ATTRS_4, because each new
     * int[0] expression creates its own instance. The two fields compare unequal with == even
     * though both have length 0.
     */
    public static final int[] ATTRS_14 = new int[0];
    public static final int[] ATTRS_15 = {16843033, 2130969571, 2130969730, 2130969731};
    public static final int[] ATTRS_16 = {16843074, 2130969726, 2130969727, 2130969728};
    public static final int[] ATTRS_17 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static final int[] ATTRS_18 = {16842804, 2130968635, 2130968636, 2130968637, 2130968638, 2130968639, 2130968969, 2130968970, 2130968971, 2130968972, 2130968974, 2130968975, 2130968976, 2130968977, 2130968992, 2130969067, 2130969103, 2130969112, 2130969208, 2130969281, 2130969659, 2130969708};
    public static final int[] ATTRS_19 = {16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968612, 2130968614, 2130968615, 2130968616, 2130968617, 2130968633, 2130968679, 2130968736, 2130968737, 2130968738, 2130968739, 2130968740, 2130968749, 2130968750, 2130968767, 2130968778, 2130968834, 2130968835, 2130968836, 2130968838, 2130968839, 2130968840, 2130968841, 2130968860, 2130968862, 2130968873, 2130968901, 2130968950, 2130968951, 2130968952, 2130968957, 2130968962, 2130968981, 2130968982, 2130968985, 2130968986, 2130968987, 2130969138, 2130969154, 2130969284, 2130969285, 2130969286, 2130969287, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969445, 2130969446, 2130969447, 2130969469, 2130969471, 2130969482, 2130969484, 2130969485, 2130969486, 2130969511, 2130969517, 2130969518, 2130969519, 2130969568, 2130969569, 2130969624, 2130969682, 2130969684, 2130969685, 2130969686, 2130969688, 2130969689, 2130969690, 2130969691, 2130969697, 2130969698, 2130969751, 2130969752, 2130969754, 2130969755, 2130969795, 2130969804, 2130969805, 2130969806, 2130969807, 2130969808, 2130969809, 2130969810, 2130969811, 2130969812, 2130969813};
    public static final int[] ATTRS_20 = {2130968643, 2130968656, 2130968657, 2130968659, 2130968660, 2130968661, 2130969140, 2130969141, 2130969355, 2130969427, 2130969793, 2130969794};
    public static final int[] ATTRS_21 = {16843065, 2130969129, 2130969159, 2130969368, 2130969537, 2130969541, 2130969764, 2130969767, 2130969772};
    public static final int[] ATTRS_22 = {2130968613, 2130968654, 2130968988, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969133, 2130969365, 2130969419, 2130969438, 2130969440, 2130969441, 2130969492};
    public static final int[] ATTRS_23 = {16843072, 2130968877, 2130969176};
    public static final int[] ATTRS_24 = {16843039, 16843040, 16843840, 2130968654, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968674, 2130968675, 2130968676, 2130968677, 2130969119, 2130969304, 2130969305, 2130969306, 2130969438, 2130969440, 2130969441, 2130969444, 2130969524, 2130969532, 2130969536};
    public static final int[] ATTRS_25 = {2130968619};
    public static final int[] ATTRS_26 = {2130969481, 2130969535};
    public static final int[] ATTRS_27 = {16843071, 16843072, 2130968754, 2130968755, 2130968756, 2130968758, 2130968759, 2130968760, 2130968891, 2130968892, 2130968894, 2130968895, 2130968897};
    public static final int[] ATTRS_28 = {16843016, 2130968764, 2130968765, 2130968766};
    /**
     * ATTRS_29 is 42 entries long, so its highest index is 41. The constants for it stop there.
     */
    public static final int[] ATTRS_29 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968770, 2130968771, 2130968775, 2130968776, 2130968780, 2130968782, 2130968784, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968800, 2130968801, 2130968802, 2130968804, 2130968814, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130969004, 2130969130, 2130969144, 2130969148, 2130969496, 2130969524, 2130969532, 2130969543, 2130969699, 2130969709};
    public static final int[] ATTRS_30 = {2130968769, 2130968796, 2130968797, 2130968798, 2130969520, 2130969558, 2130969559};
    public static final int[] ATTRS_31 = {2130969160, 2130969162, 2130969163};
    public static final int[] ATTRS_32 = {2130968810, 2130968813};
    public static final int[] ATTRS_33 = {2130968811, 2130969335, 2130969521};
    /**
     * ATTRS_34 is 24 entries long, and every position has a matching constant, ending at
     * ATTRS_34_INDEX_23 (2130969750).
     */
    public static final int[] ATTRS_34 = {2130968825, 2130968826, 2130968827, 2130968899, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969033, 2130969114, 2130969359, 2130969503, 2130969505, 2130969593, 2130969733, 2130969735, 2130969736, 2130969743, 2130969746, 2130969750};
    public static final int[] ATTRS_35 = {2130969217, 2130969218};
    public static final int[] ATTRS_36 = {16843173, 16843551, 16844359, 2130968620, 2130969204};
    public static final int[] ATTRS_37 = {16843015, 2130968741, 2130968751, 2130968752};
    public static final int[] ATTRS_38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968625, 2130968663, 2130968664, 2130968665, 2130968763, 2130968881, 2130968968, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969410, 2130969411, 2130969455, 2130969463, 2130969776, 2130969778, 2130969796};
    public static final int[] ATTRS_39 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968663, 2130968664, 2130968665, 2130968763, 2130968878, 2130968881, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969211, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969272};
    public static final int[] ATTRS_40 = {2130968883, 2130969467};
    public static final int[] ATTRS_41 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968625, 2130968663, 2130968664, 2130968665, 2130968763, 2130968881, 2130968949, 2130968968, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969410, 2130969411, 2130969455, 2130969463, 2130969776, 2130969778};
    public static final int[] ATTRS_42 = {2130969203, 2130969591};
    public static final int[] ATTRS_43 = {16842931, 2130969214, 2130969215, 2130969216, 2130969261, 2130969270, 2130969271};
    public static final int[] ATTRS_44 = {2130968632, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968933, 2130968934};
    public static final int[] ATTRS_45 = {2130968630, 2130968631, 2130968662, 2130968833, 2130968973, 2130969118, 2130969567, 2130969711};
    public static final int[] ATTRS_46 = {2130968988};
    public static final int[] ATTRS_47 = {2130968824, 2130968988, 2130969026, 2130969027, 2130969130, 2130969543, 2130969550};
    public static final int[] ATTRS_48 = {2130968666, 2130968667};
    public static final int[] ATTRS_49 = {16842766, 2130968654, 2130968655, 2130968678, 2130968988, 2130969004, 2130969043, 2130969044, 2130969050, 2130969051, 2130969052, 2130969054, 2130969058, 2130969059, 2130969060, 2130969130, 2130969142, 2130969358, 2130969476, 2130969496, 2130969524, 2130969532, 2130969543, 2130969786};
    public static final int[] ATTRS_50 = {2130968666};
    public static final int[] ATTRS_51 = {2130969193, 2130969282};
    public static final int[] ATTRS_52 = {2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110};
    public static final int[] ATTRS_53 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969102, 2130969111, 2130969112, 2130969113, 2130969785};
    public static final int[] ATTRS_54 = {16843017, 16843264, 2130969116};
    public static final int[] ATTRS_55 = {16842755, 16842960, 16842961};
    public static final int[] ATTRS_56 = {16842755, 16842961};
    public static final int[] ATTRS_57 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] ATTRS_58 = {16843173, 16844052};
    public static final int[] ATTRS_59 = {2130968622, 2130968735, 2130968900, 2130968923, 2130969436, 2130969497, 2130969498, 2130969499, 2130969798};
    public static final int[] ATTRS_60 = {2130969304, 2130969305, 2130969306, 2130969438, 2130969440, 2130969441, 2130969444};
    public static final int[] ATTRS_61 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968925, 2130969117, 2130969410, 2130969412, 2130969776, 2130969778};
    public static final int[] ATTRS_62 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968925, 2130969117, 2130969410, 2130969412, 2130969776, 2130969778, 2130969800, 2130969801, 2130969802, 2130969803};
    public static final int[] ATTRS_63 = {2130968925, 2130968968, 2130969117, 2130969201, 2130969412, 2130969455, 2130969458, 2130969459, 2130969460, 2130969461, 2130969560, 2130969776};
    public static final int[] ATTRS_64 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968925, 2130969117, 2130969410, 2130969412, 2130969776, 2130969778, 2130969799, 2130969800, 2130969801, 2130969802};
    public static final int[] ATTRS_65 = {2130969117, 2130969412, 2130969413, 2130969414, 2130969429, 2130969431, 2130969432, 2130969780, 2130969781, 2130969782};
    public static final int[] ATTRS_66 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968663, 2130968664, 2130968665, 2130968763, 2130968881, 2130969219, 2130969220, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248, 2130969249, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969356, 2130969361, 2130969367, 2130969371};
    public static final int[] ATTRS_67 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130968955, 2130968960, 2130969363, 2130969542};
    public static final int[] ATTRS_68 = {16842931, 16842996, 16842997, 16843137};
    public static final int[] ATTRS_69 = {2130969156, 2130969161};
    public static final int[] ATTRS_70 = {16843436, 16843437};
    public static final int[] ATTRS_71 = {2130968647, 2130968648, 2130968649, 2130968650};
    public static final int[] ATTRS_72 = {2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312};
    public static final int[] ATTRS_73 = {16843296, 16843916, 2130969553, 2130969554, 2130969555, 2130969556};
    public static final int[] ATTRS_74 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968654, 2130968655, 2130968909, 2130968988, 2130969143, 2130969145, 2130969146, 2130969147, 2130969149, 2130969150, 2130969496, 2130969524, 2130969532, 2130969594, 2130969595, 2130969749};
    public static final int[] ATTRS_75 = {16842766, 2130968768, 2130969520, 2130969559};
    public static final int[] ATTRS_76 = {16843277, 2130968935, 2130968936, 2130968937, 2130968938, 2130969425, 2130969483, 2130969814, 2130969815, 2130969816};
    public static final int[] ATTRS_77 = {16843191, 16843192, 16843193, 16843194, 2130969174, 2130969186, 2130969187, 2130969194, 2130969195, 2130969199};
    public static final int[] ATTRS_78 = {16843237, 2130968757, 2130968770, 2130968772, 2130968773, 2130968774, 2130968775, 2130969496, 2130969524, 2130969532, 2130969585, 2130969594, 2130969595};
    public static final int[] ATTRS_79 = {16843015, 2130968741, 2130968743, 2130968745, 2130968746, 2130968751, 2130968762, 2130968777, 2130969005, 2130969012, 2130969788};
    public static final int[] ATTRS_80 = {2130969586, 2130969587};
    public static final int[] ATTRS_81 = {2130968956, 2130968958, 2130968959, 2130968961, 2130969209};
    public static final int[] ATTRS_82 = {2130968751, 2130969788};
    public static final int[] ATTRS_83 = {2130969524, 2130969532};
    public static final int[] ATTRS_84 = {2130969714, 2130969715, 2130969716, 2130969768, 2130969769, 2130969770};
    public static final int[] ATTRS_85 = {16843958, 16844159, 2130969281};
    public static final int[] ATTRS_86 = {16842804, 16844159, 2130969281};
    public static final int[] ATTRS_87 = {2130968812, 2130969202};
    public static final int[] ATTRS_88 = {2130969300, 2130969302, 2130969419, 2130969604, 2130969734};
    public static final int[] ATTRS_89 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static final int[] ATTRS_90 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968621, 2130968884, 2130969149, 2130969150, 2130969428, 2130969538, 2130969757};
    public static final int[] ATTRS_91 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969475, 2130969596};
    public static final int[] ATTRS_92 = {2130969372, 2130969373, 2130969374, 2130969375, 2130969376, 2130969377};
    public static final int[] ATTRS_93 = {2130968625, 2130968968, 2130969409, 2130969411, 2130969455, 2130969776};
    public static final int[] ATTRS_94 = {2130969430, 2130969433};
    public static final int[] ATTRS_95 = {2130968628, 2130968924, 2130969211, 2130969378, 2130969410, 2130969544};
    public static final int[] ATTRS_96 = {2130968939, 2130969212};
    public static final int[] ATTRS_97 = {2130969656, 2130969657, 2130969658};
    public static final int[] ATTRS_98 = {16843093, 16843097, 16843173, 2130969303, 2130969524};
    public static final int[] ATTRS_99 = {2130968654, 2130968988, 2130969172, 2130969173, 2130969178, 2130969179, 2130969183, 2130969184, 2130969185, 2130969197, 2130969198, 2130969199, 2130969207, 2130969364};
    public static final int[] ATTRS_100 = {2130969123, 2130969181, 2130969366, 2130969438, 2130969444};
    public static final int[] ATTRS_101 = {16842931, 16842964, 16842973, 16843039, 2130968682, 2130968958, 2130968959, 2130968979, 2130968988, 2130969123, 2130969173, 2130969175, 2130969177, 2130969178, 2130969179, 2130969180, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969196, 2130969199, 2130969200, 2130969364, 2130969524, 2130969532, 2130969597, 2130969598, 2130969599, 2130969600, 2130969759};
    public static final int[] ATTRS_102 = {2130968808, 2130969655};
    public static final int[] ATTRS_103 = {2130968964, 2130968965, 2130968966, 2130969280, 2130969352, 2130969360, 2130969415, 2130969423, 2130969434, 2130969760, 2130969761, 2130969762};
    public static final int[] ATTRS_104 = {16843126, 16843465, 2130969435};
    public static final int[] ATTRS_105 = {2130969581};
    public static final int[] ATTRS_106 = {16842972, 16843551, 2130969250, 2130969410, 2130969796};
    public static final int[] ATTRS_107 = {2130969335};
    public static final int[] ATTRS_108 = {2130969369, 2130969792};
    public static final int[] ATTRS_109 = {2130969437, 2130969443};
    public static final int[] ATTRS_110 = {16842948, 16842987, 16842993, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969213, 2130969493, 2130969566, 2130969572};
    public static final int[] ATTRS_111 = {2130969166};
    public static final int[] ATTRS_112 = {2130968673};
    public static final int[] ATTRS_113 = {16842804, 16843087, 16843088, 2130968943, 2130968945, 2130968988, 2130969115, 2130969131, 2130969419, 2130969594, 2130969595, 2130969732};
    public static final int[] ATTRS_114 = {16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968623, 2130968624, 2130968634, 2130968814, 2130968876, 2130968944, 2130969120, 2130969123, 2130969131, 2130969151, 2130969210, 2130969479, 2130969480, 2130969507, 2130969508, 2130969510, 2130969601, 2130969611, 2130969787, 2130969797};
    public static final int[] ATTRS_115 = {2130968904, 2130968905, 2130968906, 2130968907, 2130968908, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914};
    public static final int[] ATTRS_116 = {2130968891, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130969524, 2130969532, 2130969594, 2130969595};
    public static final int[] ATTRS_117 = {16843039, 16843040, 16843840, 2130968654, 2130968668, 2130968903, 2130969524, 2130969532};
    public static final int[] ATTRS_118 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969121, 2130969122, 2130969205, 2130969206, 2130969370, 2130969712, 2130969713, 2130969717, 2130969718, 2130969719, 2130969723, 2130969724, 2130969725, 2130969729, 2130969764, 2130969765, 2130969766, 2130969771};
    public static final int[] ATTRS_119 = {2130969562, 2130969563, 2130969564};
    public static final int[] ATTRS_120 = {16843039, 2130968610, 2130968626, 2130968651, 2130968654, 2130968655, 2130968988, 2130969353, 2130969524, 2130969532};
    public static final int[] ATTRS_121 = {16842930, 16843126, 16843131, 16843362, 2130969470};
    public static final int[] ATTRS_122 = {16842960, 2130968882};
    /**
     * ATTRS_123 lists the same six values, in the same order, as ATTRS_8. They are still two
     * distinct arrays, so == between them is false while java.util.Arrays.equals between them is
     * true.
     */
    public static final int[] ATTRS_123 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static final int[] ATTRS_124 = {16843161};
    public static final int[] ATTRS_125 = {2130968946};
    public static final int[] ATTRS_126 = {16843044, 16843045, 16843074, 2130969546, 2130969570, 2130969622, 2130969623, 2130969625, 2130969720, 2130969721, 2130969722, 2130969763, 2130969773, 2130969774};
    public static final int[] ATTRS_127 = {2130969788};
    public static final int[] ATTRS_128 = {16842754, 16842994, 16843087};
    public static final int[] ATTRS_129 = {2130969626, 2130969627, 2130969628, 2130969629, 2130969630, 2130969631, 2130969632, 2130969633, 2130969634, 2130969635, 2130969636, 2130969637, 2130969638, 2130969639, 2130969640, 2130969641, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969649, 2130969650, 2130969652, 2130969653, 2130969654};
    public static final int[] ATTRS_130 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969103, 2130969112, 2130969659, 2130969708};
    public static final int[] ATTRS_131 = {2130969703};
    /**
     * ATTRS_132 is 72 entries long. Its constants name positions 0 to 59 and 62 to 71, and they
     * leave out 60 and 61 (2130969524 and 2130969532).
     */
    public static final int[] ATTRS_132 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968696, 2130968697, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130968922, 2130968994, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969006, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969013, 2130969014, 2130969017, 2130969125, 2130969126, 2130969127, 2130969128, 2130969134, 2130969135, 2130969136, 2130969137, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969464, 2130969465, 2130969466, 2130969472, 2130969473, 2130969474, 2130969524, 2130969532, 2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969579, 2130969580, 2130969608, 2130969609, 2130969610};
    /**
     * ATTRS_133 is 3 entries long, matched by ATTRS_133_INDEX_0 through ATTRS_133_INDEX_2.
     */
    public static final int[] ATTRS_133 = {16842804, 2130969002, 2130969003};
    public static final int[] ATTRS_134 = {16842927, 16843072, 2130968742, 2130968822, 2130968823, 2130968885, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130969299, 2130969301, 2130969354, 2130969364, 2130969417, 2130969418, 2130969470, 2130969603, 2130969605, 2130969606, 2130969733, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969744, 2130969745};
    public static final int[] ATTRS_135 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968654};
    public static final int[] ATTRS_136 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    public static final int[] ATTRS_137 = {16842960, 2130968640, 2130968879, 2130968880, 2130968983, 2130969212, 2130969407, 2130969455, 2130969573, 2130969775, 2130969777};
    public static final int[] ATTRS_138 = {2130968882, 2130969488, 2130969489, 2130969490, 2130969491};
    public static final int[] ATTRS_139 = {16842752, 16842970, 2130969439, 2130969442, 2130969710};
    public static final int[] ATTRS_140 = {16842964, 2130968654, 2130968655};
    public static final int[] ATTRS_141 = {16842948};
    /**
     * ATTRS_142 is the last field assigned during class initialization. Reading one of the int
     * index constants does not by itself trigger that initialization, because constant variables
     * are resolved at compile time.
     */
    public static final int[] ATTRS_142 = {16842960, 16842994, 16842995};
}
