/*
 * Splits characters read from a SimpleCharStream into Token objects, one token per getNextToken
 * call, and accepts keyword letters in either case. Each call skips blank characters, then runs a
 * chain of literal matchers (the jjMoveStringLiteralDfa*_0 methods) for punctuation and a few
 * fixed words. When a literal stops matching, or could still grow, they hand the current character
 * to the state-set scanner jjMoveNfa_0. Both record the best match so far in jjmatchedKind and
 * jjmatchedPos. getNextToken then backs the stream up to the end of that match and uses the
 * jjtoToken, jjtoSkip and jjtoMore bit sets to return it, discard it or keep building it. A second
 * lexical state handles text between comment delimiters, and all scanning state lives in shared
 * instance fields, so calls on one instance have to be serialized.
 */
package arcade.parser.plc.il;

/**
 * Every piece of scan state is an instance field, so the match result in jjmatchedKind and
 * jjmatchedPos is only valid until the next getNextToken call overwrites it; implementing
 * PlcILParserConstants lets that interface's constants be used here without qualification.
 */
public class PlcILParserTokenManager implements PlcILParserConstants {
    public java.io.PrintStream debugStream = System.out;

    public void setDebugStream(java.io.PrintStream ds) {
        debugStream = ds;
    }

    /**
     * Decides which scanner state should take over when the literal matcher gives up after pos + 1
     * characters. active0 holds one bit per literal that was still possible, bit n standing for
     * kind n, so 0x800000 is kind 23 (POINTER) and 0x800 is kind 11 (END_VAR). For most surviving
     * bits it also records kind 47, so a partly typed keyword is still matched as a kind-47 run of
     * the characters read so far. Returning -1 means no state continues, and the scan then ends
     * with whatever match is already recorded.
     */
    private final int jjStopStringLiteralDfa_0(int pos, long active0) {
        switch (pos) {
            // Only the first character has been read. Each bit names the letter that was seen, and
            // the returned state is the one the scanner uses to continue after that letter;
            // jjmatchedPos is not set here because getNextToken already set it to 0. Example:
            // after 'P' with bit 23 live, kind 47 is recorded and scanning resumes in state 6.
            case 0:
                if ((active0 & 0x100000L) != 0L) {
                    jjmatchedKind = 47;
                    return 208;
                }
                if ((active0 & 0x200000L) != 0L) {
                    jjmatchedKind = 47;
                    return 43;
                }
                if ((active0 & 0x800L) != 0L) {
                    jjmatchedKind = 47;
                    return 527;
                }
                if ((active0 & 0x80L) != 0L) {
                    jjmatchedKind = 47;
                    return 496;
                }
                if ((active0 & 0x800000L) != 0L) {
                    jjmatchedKind = 47;
                    return 6;
                }
                if ((active0 & 0x400000L) != 0L) {
                    jjmatchedKind = 47;
                    return 314;
                }
                // Punctuation literals such as '(' (bit 1) or ':' (bit 14) have no resume state,
                // so the single-character match recorded by jjMoveStringLiteralDfa0_0 stands on
                // its own.
                return -1;
            // Two characters have been read, so the branches that record kind 47 also move
            // jjmatchedPos to 1, the index of the second character.
            case 1:
                if ((active0 & 0x100000L) != 0L) {
                    return 211;
                }
                if ((active0 & 0x800L) != 0L) {
                    jjmatchedKind = 47;
                    jjmatchedPos = 1;
                    return 526;
                }
                if ((active0 & 0x400000L) != 0L) {
                    return 326;
                }
                // 0x800080 is bits 23 and 7 together: after the first two letters of POINTER or of
                // CAL, the text is a plain kind-47 run, so scanning resumes in the looping state
                // 9.
                if ((active0 & 0x800080L) != 0L) {
                    jjmatchedKind = 47;
                    jjmatchedPos = 1;
                    return 9;
                }
                if ((active0 & 0x200000L) != 0L) {
                    return 9;
                }
                return -1;
            // Three characters read: END_VAR (bit 11) resumes in state 525 and POINTER (bit 23) in
            // state 9, each recorded as a kind-47 run ending at index 2.
            case 2:
                if ((active0 & 0x800L) != 0L) {
                    jjmatchedKind = 47;
                    jjmatchedPos = 2;
                    return 525;
                }
                if ((active0 & 0x800000L) != 0L) {
                    jjmatchedKind = 47;
                    jjmatchedPos = 2;
                    return 9;
                }
                if ((active0 & 0x80L) != 0L) {
                    return 9;
                }
                return -1;
            // Four characters read: the same pattern one step further, with END_VAR now resuming
            // in state 524 and POINTER still in state 9.
            case 3:
                if ((active0 & 0x800L) != 0L) {
                    jjmatchedKind = 47;
                    jjmatchedPos = 3;
                    return 524;
                }
                if ((active0 & 0x800000L) != 0L) {
                    jjmatchedKind = 47;
                    jjmatchedPos = 3;
                    return 9;
                }
                return -1;
            // From five characters on, both remaining keywords resume in state 9; 0x800800 tests
            // bits 11 and 23 at once because they are handled the same way.
            case 4:
                if ((active0 & 0x800800L) != 0L) {
                    jjmatchedKind = 47;
                    jjmatchedPos = 4;
                    return 9;
                }
                return -1;
            case 5:
                if ((active0 & 0x800800L) != 0L) {
                    jjmatchedKind = 47;
                    jjmatchedPos = 5;
                    return 9;
                }
                return -1;
            // The literal matchers only pass positions 0 to 5, and any other position gets no
            // resume state.
            default:
                return -1;
        }
    }

    /**
     * Restarts the scan in jjMoveNfa_0 after the literal matcher fails at pos. The current
     * character sits at pos + 1 and has not been accepted yet, so the scanner starts there from
     * the state chosen above. Example: '(' followed by 'x' gives jjStopStringLiteralDfa_0(0, 0x2)
     * = -1, and jjMoveNfa_0(-1, 1) finds no live state and returns 2, leaving the recorded '('
     * match in place.
     */
    private final int jjStartNfa_0(int pos, long active0) {
        return jjMoveNfa_0(jjStopStringLiteralDfa_0(pos, active0), pos + 1);
    }

    /**
     * Records a literal that nothing can extend and returns the length consumed, pos + 1, without
     * reading ahead; getNextToken compares that length with jjmatchedPos to decide how far to back
     * up.
     */
    private int jjStopAtPos(int pos, int kind) {
        jjmatchedKind = kind;
        jjmatchedPos = pos;
        return pos + 1;
    }

    /**
     * First step of the literal matcher in the DEFAULT state, dispatching on the first character.
     * Punctuation that cannot start anything longer ends at once. '(' and ':' record their own
     * kind first and then look for a second character. Letters that begin a keyword pass that
     * keyword's bit to the next step. Any other first character goes straight to the scanner from
     * its general start state 0.
     */
    private int jjMoveStringLiteralDfa0_0() {
        switch (curChar) {
            // '(' alone is kind 18; passing bit 1 lets the next step turn it into kind 1 if '*'
            // follows, which opens a comment.
            case 40:
                jjmatchedKind = 18;
                return jjMoveStringLiteralDfa1_0(0x2L);
            case 41:
                return jjStopAtPos(0, 19);
            case 44:
                return jjStopAtPos(0, 15);
            // ':' alone is kind 12 and becomes kind 14, the two-character ":=" literal, if '='
            // follows; bit 14 marks that option.
            case 58:
                jjmatchedKind = 12;
                return jjMoveStringLiteralDfa1_0(0x4000L);
            case 59:
                return jjStopAtPos(0, 13);
            // Upper and lower case codes share a case label, which is how keywords match in either
            // case. After 'A' or 'a' only AT (bit 20) is live.
            case 65:
            case 97:
                return jjMoveStringLiteralDfa1_0(0x100000L);
            case 67:
            case 99:
                return jjMoveStringLiteralDfa1_0(0x80L);
            case 69:
            case 101:
                return jjMoveStringLiteralDfa1_0(0x800L);
            case 79:
            case 111:
                return jjMoveStringLiteralDfa1_0(0x200000L);
            // 'P' can only begin POINTER (bit 23) and 'T' only TO (bit 22); these letters also
            // lead into other patterns through the scanner states chosen by
            // jjStopStringLiteralDfa_0.
            case 80:
            case 112:
                return jjMoveStringLiteralDfa1_0(0x800000L);
            case 84:
            case 116:
                return jjMoveStringLiteralDfa1_0(0x400000L);
            case 91:
                return jjStopAtPos(0, 16);
            case 93:
                return jjStopAtPos(0, 17);
            // 0x0 is start state 0, at position 0, because the current character is the first one
            // of the token.
            default:
                return jjMoveNfa_0(0x0, 0);
        }
    }

    /**
     * Second step: reads one more character and either completes a two-character literal, moves a
     * longer keyword forward, or hands the scan to jjStartNfa_0 with the bits that were live after
     * the first character.
     */
    private int jjMoveStringLiteralDfa1_0(long active0) {
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            // Input ended after the first character. Only jjStopStringLiteralDfa_0's side effect
            // of recording a kind-47 match matters; its state result is dropped because there is
            // no next character to scan. The length 1 lets getNextToken use whatever is recorded.
            jjStopStringLiteralDfa_0(0, active0);
            return 1;
        }
        switch (curChar) {
            // '*' after '(' is kind 1; jjnewLexState sends kind 1 into lexical state 1, the
            // comment state.
            case 42:
                if ((active0 & 0x2L) != 0L)
                    return jjStopAtPos(1, 1);
                break;
            case 61:
                if ((active0 & 0x4000L) != 0L)
                    return jjStopAtPos(1, 14);
                break;
            case 65:
            case 97:
                return jjMoveStringLiteralDfa2_0(active0, 0x80L);
            // OF completes as kind 21 at index 1, but the scan continues from state 9. If another
            // character accepted by state 9 follows, a longer kind-47 match replaces kind 21;
            // "OFX" is one kind-47 token, not OF followed by X.
            case 70:
            case 102:
                if ((active0 & 0x200000L) != 0L)
                    return jjStartNfaWithStates_0(1, 21, 9);
                break;
            case 78:
            case 110:
                return jjMoveStringLiteralDfa2_0(active0, 0x800L);
            // The TO test comes first. If the first letter was 'T', active0 holds bit 22 and TO
            // completes as kind 22 with state 326 continuing. Otherwise 'O' may be POINTER's
            // second letter, and the next step keeps bit 23 only if it was live.
            case 79:
            case 111:
                if ((active0 & 0x400000L) != 0L)
                    return jjStartNfaWithStates_0(1, 22, 326);
                return jjMoveStringLiteralDfa2_0(active0, 0x800000L);
            case 84:
            case 116:
                if ((active0 & 0x100000L) != 0L)
                    return jjStartNfaWithStates_0(1, 20, 211);
                break;
            default:
                break;
        }
        // No branch continued a literal, so scanning resumes as though the literal had stopped
        // after the first character, with the bits still live.
        return jjStartNfa_0(0, active0);
    }

    /**
     * Third step. The bits for the letter just read are ANDed with those still live; if none
     * survive, the scan goes back to the scanner with the previous bits. Example: 'C' then 'N'
     * calls this with old0 = 0x80 (CAL) and 0x800 (END_VAR). The AND is 0, so jjStartNfa_0(0,
     * 0x80) records kind 47 and resumes in state 496 at index 1.
     */
    private int jjMoveStringLiteralDfa2_0(long old0, long active0) {
        if (((active0 &= old0)) == 0L)
            return jjStartNfa_0(0, old0);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            // Input ended after two characters; whatever prefix match jjStopStringLiteralDfa_0
            // records decides the token, and 2 is the length consumed.
            jjStopStringLiteralDfa_0(1, active0);
            return 2;
        }
        switch (curChar) {
            case 68:
            case 100:
                return jjMoveStringLiteralDfa3_0(active0, 0x800L);
            case 73:
            case 105:
                return jjMoveStringLiteralDfa3_0(active0, 0x800000L);
            case 76:
            case 108:
                // 'L' after "CA" completes CAL as kind 7 at index 2, again continuing in state 9
                // so that a longer run of word characters wins.
                if ((active0 & 0x80L) != 0L)
                    return jjStartNfaWithStates_0(2, 7, 9);
                break;
            default:
                break;
        }
        // The third character did not continue a keyword, so the scanner resumes with the bits
        // that survived two characters.
        return jjStartNfa_0(1, active0);
    }

    /**
     * Fourth step, same pattern: 'N' keeps POINTER going and '_' keeps END_VAR going, and the AND
     * with old0 drops whichever keyword was not live.
     */
    private int jjMoveStringLiteralDfa3_0(long old0, long active0) {
        if (((active0 &= old0)) == 0L)
            return jjStartNfa_0(1, old0);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            // Example: input that ends right after "POI" arrives here with active0 = 0x800000.
            // jjStopStringLiteralDfa_0(2, ...) records kind 47 at index 2, and returning 3 makes
            // the token those three letters.
            jjStopStringLiteralDfa_0(2, active0);
            return 3;
        }
        switch (curChar) {
            case 78:
            case 110:
                return jjMoveStringLiteralDfa4_0(active0, 0x800000L);
            case 95:
                return jjMoveStringLiteralDfa4_0(active0, 0x800L);
            default:
                break;
        }
        return jjStartNfa_0(2, active0);
    }

    /**
     * Fifth step: 'T' continues POINTER and 'V' continues END_VAR; an empty AND resumes the
     * scanner at index 2 with the old bits.
     */
    private int jjMoveStringLiteralDfa4_0(long old0, long active0) {
        if (((active0 &= old0)) == 0L)
            return jjStartNfa_0(2, old0);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(3, active0);
            return 4;
        }
        switch (curChar) {
            case 84:
            case 116:
                return jjMoveStringLiteralDfa5_0(active0, 0x800000L);
            case 86:
            case 118:
                return jjMoveStringLiteralDfa5_0(active0, 0x800L);
            default:
                break;
        }
        return jjStartNfa_0(3, active0);
    }

    /**
     * Sixth step: 'E' continues POINTER and 'A' continues END_VAR.
     */
    private int jjMoveStringLiteralDfa5_0(long old0, long active0) {
        if (((active0 &= old0)) == 0L)
            return jjStartNfa_0(3, old0);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(4, active0);
            return 5;
        }
        switch (curChar) {
            case 65:
            case 97:
                return jjMoveStringLiteralDfa6_0(active0, 0x800L);
            case 69:
            case 101:
                return jjMoveStringLiteralDfa6_0(active0, 0x800000L);
            default:
                break;
        }
        return jjStartNfa_0(4, active0);
    }

    /**
     * Seventh step. Both surviving keywords end in 'R', so the live bit decides the kind: END_VAR
     * is kind 11 and POINTER is kind 23, each recorded at index 6 with state 9 continuing so that
     * a longer word can still take over.
     */
    private int jjMoveStringLiteralDfa6_0(long old0, long active0) {
        if (((active0 &= old0)) == 0L)
            return jjStartNfa_0(4, old0);
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            jjStopStringLiteralDfa_0(5, active0);
            return 6;
        }
        switch (curChar) {
            case 82:
            case 114:
                if ((active0 & 0x800L) != 0L)
                    return jjStartNfaWithStates_0(6, 11, 9);
                else if ((active0 & 0x800000L) != 0L)
                    return jjStartNfaWithStates_0(6, 23, 9);
                break;
            default:
                break;
        }
        // Anything other than 'R' ends the keyword, and the first six characters are handed to the
        // scanner as a kind-47 prefix.
        return jjStartNfa_0(5, active0);
    }

    /**
     * Records a complete literal of the given kind at pos, then reads the next character and lets
     * the scanner continue from state, so a longer match can replace the literal. Example for
     * "POINTER x": kind 23 is recorded at 6 and the space is read at index 7. If state 9 does not
     * accept it, no kind is proposed and jjMoveNfa_0 returns 8; getNextToken then backs up 8 - 6 -
     * 1 = 1 character.
     */
    private int jjStartNfaWithStates_0(int pos, int kind, int state) {
        jjmatchedKind = kind;
        jjmatchedPos = pos;
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            // End of input right after the literal: the literal stands and pos + 1 characters were
            // consumed.
            return pos + 1;
        }
        return jjMoveNfa_0(state, pos + 1);
    }

    /**
     * State-set scanner. The live states sit in jjstateSet, which is split into two halves of 553
     * slots: states for the current character are read from one half while states for the next
     * character are written into the other, and the halves swap after each character. Each live
     * state tests the character against a bit mask, may add follow-up states and may propose a
     * kind; proposals mostly keep the smaller kind through `kind > n` tests. Scanning stops when
     * no state survives or input ends, and the method returns the index after the last character
     * examined.
     */
    private int jjMoveNfa_0(int startState, int curPos) {
        // startsAt is where the current half ends when reading downward, 0 or 553; i counts down
        // from the top of that half.
        int startsAt = 0;
        // New states for the next character are written from slot 553 upward, while the single
        // start state sits in slot 0 of the other half.
        jjnewStateCnt = 553;
        int i = 1;
        jjstateSet[0] = startState;
        // 0x7fffffff means no kind has been proposed for the current character yet.
        int kind = 0x7fffffff;
        for (; ; ) {
            // jjround is the stamp for the current character. Just before it would reach the
            // largest int, ReInitRounds resets every stamp so the new value cannot match a stale
            // one.
            if (++jjround == 0x7fffffff)
                ReInitRounds();
            // For codes below 64 the code itself is the bit index, so each mask is the set of
            // characters a state accepts.
            if (curChar < 64) {
                long l = 1L << curChar;
                do {
                    switch (jjstateSet[--i]) {
                        case 0:
                            // From the start state, characters in the first mask begin a kind-47
                            // run by adding state 9, and a separate set proposes kind 6 as a
                            // one-character match.
                            if ((0x3ff68a800000000L & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            } else if ((0x2400L & l) != 0L) {
                                if (kind > 6)
                                    kind = 6;
                            }
                            break;
                        // State 6, the resume state after a first 'P', only extends a kind-47 run
                        // for codes below 64.
                        case 6:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        // States 9 and 43 share this branch. State 9 is the looping state of kind
                        // 47: each accepted character proposes kind 47 and re-adds state 9 for the
                        // next character, so the run lasts until a character is rejected.
                        // jjCheckNAdd stops state 9 from being listed twice in one round when
                        // several states add it.
                        case 9:
                        case 43:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        // States 208, 211, 314, 326, 496 and 524 to 527 are the resume states
                        // chosen by jjStopStringLiteralDfa_0 or jjStartNfaWithStates_0. For codes
                        // below 64 each of them does the same thing as state 9 and only extends a
                        // kind-47 run.
                        case 208:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        case 211:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        case 314:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        case 326:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        case 496:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        case 524:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        case 525:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        case 526:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        case 527:
                            if ((0x3ff68a800000000L & l) == 0L)
                                break;
                            kind = 47;
                            jjCheckNAdd(9);
                            break;
                        default:
                            break;
                    }
                } while (i != startsAt);
            } else if (curChar < 128) {
                long l = 1L << (curChar & 077);
                do {
                    switch (jjstateSet[--i]) {
                        case 0:
                            // In state 0, word characters in this range start a kind-47 run. In
                            // parallel, the first letter chooses which longer patterns to follow:
                            // each else-if branch below pushes the group of states that
                            // jjnextStates lists for that letter.
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            // The first branch proposes kind 24 for a single letter. The later
                            // branches load follow-up state groups; jjCheckNAddStates is used for
                            // groups whose states another branch may already have added, and
                            // jjAddStates for the rest.
                            if ((0xc0000000c0000L & l) != 0L) {
                                if (kind > 24)
                                    kind = 24;
                            } else if ((0x2000000020L & l) != 0L)
                                jjAddStates(0, 5);
                            else if ((0x800000008L & l) != 0L)
                                jjAddStates(6, 13);
                            else if ((0x100000001000L & l) != 0L)
                                jjCheckNAddStates(14, 28);
                            else if ((0x20000000200000L & l) != 0L)
                                jjAddStates(29, 36);
                            else if ((0x400000004L & l) != 0L)
                                jjAddStates(37, 40);
                            else if ((0x10000000100000L & l) != 0L)
                                jjAddStates(41, 54);
                            else if ((0x1000000010L & l) != 0L)
                                jjCheckNAddStates(55, 66);
                            else if ((0x4000000040L & l) != 0L)
                                jjAddStates(67, 71);
                            else if ((0x20000000200L & l) != 0L)
                                jjAddStates(72, 74);
                            else if ((0x200000002L & l) != 0L)
                                jjAddStates(75, 84);
                            else if ((0x80000000800000L & l) != 0L)
                                jjAddStates(85, 86);
                            else if ((0x40000000400000L & l) != 0L)
                                jjAddStates(87, 91);
                            else if ((0x8000000080L & l) != 0L)
                                jjCheckNAddTwoStates(21, 40);
                            else if ((0x800000008000L & l) != 0L)
                                jjCheckNAddTwoStates(43, 37);
                            else if ((0x400000004000L & l) != 0L)
                                jjCheckNAddTwoStates(41, 21);
                            else if ((0x100000001000000L & l) != 0L)
                                jjAddStates(92, 93);
                            else if ((0x200000002000L & l) != 0L)
                                jjAddStates(94, 100);
                            else if ((0x40000000400L & l) != 0L)
                                jjAddStates(101, 103);
                            else if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 6;
                            // This test is independent of the chain above, because these letters
                            // begin patterns from two groups; here they also load the group that
                            // jjAddStates(104, 118) or jjCheckNAddStates(119, 137) pushes.
                            if ((0x4000000040000L & l) != 0L)
                                jjAddStates(104, 118);
                            else if ((0x8000000080000L & l) != 0L)
                                jjCheckNAddStates(119, 137);
                            break;
                        // States 1 to 5 form a chain: state 5 accepts one letter and pushes 4, 4
                        // pushes 3, 3 pushes 2, 2 pushes 1, and state 1 proposes kind 8 on its
                        // letter. A word reaches kind 8 only by walking the whole chain, one
                        // character per round. Because these states are pushed directly, each is
                        // reachable from only one place.
                        case 1:
                            if ((0x200000002000L & l) != 0L && kind > 8)
                                kind = 8;
                            break;
                        case 2:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 1;
                            break;
                        case 3:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 2;
                            break;
                        case 4:
                            if ((0x8000000080L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 3;
                            break;
                        case 5:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 4;
                            break;
                        // State 6 extends the kind-47 run and, on one letter, pushes the head of
                        // the kind-8 chain. When the chain ends, states 1 and 9 both propose at
                        // the same index, and kind 8 wins because 8 < 47. If more word characters
                        // follow, state 9 keeps going and a longer kind-47 match replaces it.
                        case 6:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 5;
                            break;
                        case 7:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 6;
                            break;
                        case 8:
                            if ((0xc0000000c0000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 9:
                            if ((0x7fffffec7fffffeL & l) == 0L)
                                break;
                            if (kind > 47)
                                kind = 47;
                            jjCheckNAdd(9);
                            break;
                        // Like several single states here, state 10 is an entry point that loads a
                        // jjnextStates group. It loads the same group state 0 loads for this
                        // letter, so the pattern can also begin after a longer prefix.
                        case 10:
                            if ((0x40000000400L & l) != 0L)
                                jjAddStates(101, 103);
                            break;
                        // States 11 to 19 form three chains ending in kind 35: 12 to 11, 15 to 14
                        // to 13, and 19 to 18 to 17 to 16. jjAddStates(101, 103) pushes all three
                        // heads, 12, 15 and 19, so any of them can finish the word.
                        case 11:
                            if ((0x1000000010000L & l) != 0L && kind > 35)
                                kind = 35;
                            break;
                        case 12:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 11;
                            break;
                        case 13:
                            if ((0x800000008L & l) != 0L && kind > 35)
                                kind = 35;
                            break;
                        case 14:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 13;
                            break;
                        case 15:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 14;
                            break;
                        case 16:
                            if ((0x400000004000L & l) != 0L && kind > 35)
                                kind = 35;
                            break;
                        case 17:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 16;
                            break;
                        case 18:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 17;
                            break;
                        case 19:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 18;
                            break;
                        // State 20 reloads the group for indexes 94 to 100, which holds states 23,
                        // 25, 27, 29, 31, 32 and 33. Each of these leads into one of the end
                        // states 21, 24, 26, 28 or 30, each of which proposes kind 24 on its own
                        // letter.
                        case 20:
                            if ((0x200000002000L & l) != 0L)
                                jjAddStates(94, 100);
                            break;
                        // End states such as 21, 24, 26, 28 and 30 are shared by several chains,
                        // which is why they are added with jjCheckNAdd: the round stamp keeps two
                        // predecessors firing on the same character from listing them twice.
                        case 21:
                            if ((0x2000000020L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 22:
                            if ((0x40000000400000L & l) != 0L)
                                jjCheckNAdd(21);
                            break;
                        case 23:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 22;
                            break;
                        case 24:
                            if ((0x1000000010L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 25:
                        case 124:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(24);
                            break;
                        case 26:
                            if ((0x100000001000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 27:
                            if ((0x20000000200000L & l) != 0L)
                                jjCheckNAdd(26);
                            break;
                        case 28:
                            if ((0x100000001000000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 29:
                            if ((0x20000000200000L & l) != 0L)
                                jjCheckNAdd(28);
                            break;
                        case 30:
                            if ((0x400000004000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 31:
                        case 215:
                        case 371:
                            if ((0x20000000200L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 32:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(28);
                            break;
                        case 33:
                            if ((0x20000000200L & l) != 0L)
                                jjCheckNAdd(24);
                            break;
                        case 34:
                            if ((0x100000001000000L & l) != 0L)
                                jjAddStates(92, 93);
                            break;
                        case 35:
                            if ((0x4000000040000L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 36:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 35;
                            break;
                        case 37:
                            if ((0x4000000040000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 38:
                        case 467:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(37);
                            break;
                        case 39:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAddTwoStates(41, 21);
                            break;
                        case 40:
                            if ((0x10000000100000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 41:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(40);
                            break;
                        case 42:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAddTwoStates(43, 37);
                            break;
                        // State 43, the resume state after a first 'O', extends the kind-47 run.
                        // On one letter it also proposes kind 24 right away, for a two-letter
                        // word, and adds state 30, where one more letter proposes kind 24 again
                        // for a three-letter word. In both cases kind 24 beats kind 47 at the same
                        // index.
                        case 43:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x4000000040000L & l) != 0L && kind > 24)
                                kind = 24;
                            if ((0x4000000040000L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 44:
                            if ((0x8000000080L & l) != 0L)
                                jjCheckNAddTwoStates(21, 40);
                            break;
                        case 45:
                            if ((0x40000000400000L & l) != 0L)
                                jjAddStates(87, 91);
                            break;
                        case 46:
                            if ((0x4000000040000L & l) != 0L && kind > 10)
                                kind = 10;
                            break;
                        // States 46 to 82 are chains ending in kind 10 at states 46, 48 and 64;
                        // the heads 47, 55, 63, 72 and 82 are loaded together by jjAddStates(87,
                        // 91).
                        case 47:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 46;
                            break;
                        case 48:
                            if ((0x10000000100000L & l) != 0L && kind > 10)
                                kind = 10;
                            break;
                        case 49:
                        case 56:
                            if ((0x20000000200000L & l) != 0L)
                                jjCheckNAdd(48);
                            break;
                        case 50:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 49;
                            break;
                        case 51:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 50;
                            break;
                        case 52:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 51;
                            break;
                        // A test against code 95, '_', is written as a direct comparison instead
                        // of a mask; patterns that contain an underscore need the character at
                        // exactly that point in the chain.
                        case 53:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 52;
                            break;
                        case 54:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 53;
                            break;
                        case 55:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 54;
                            break;
                        case 57:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 56;
                            break;
                        case 58:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 57;
                            break;
                        case 59:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 58;
                            break;
                        case 60:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 59;
                            break;
                        case 61:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 60;
                            break;
                        case 62:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 61;
                            break;
                        case 63:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 62;
                            break;
                        case 64:
                            if ((0x100000001000L & l) != 0L && kind > 10)
                                kind = 10;
                            break;
                        case 65:
                        case 73:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(64);
                            break;
                        case 66:
                            if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 65;
                            break;
                        case 67:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 66;
                            break;
                        case 68:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 67;
                            break;
                        case 69:
                            if ((0x8000000080L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 68;
                            break;
                        case 70:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 69;
                            break;
                        case 71:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 70;
                            break;
                        case 72:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 71;
                            break;
                        case 74:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 73;
                            break;
                        case 75:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 74;
                            break;
                        case 76:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 75;
                            break;
                        case 77:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 76;
                            break;
                        case 78:
                            if ((0x100000001000000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 77;
                            break;
                        case 79:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 78;
                            break;
                        case 80:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 79;
                            break;
                        case 81:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 80;
                            break;
                        case 82:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 81;
                            break;
                        case 83:
                            if ((0x80000000800000L & l) != 0L)
                                jjAddStates(85, 86);
                            break;
                        // State 84 is a common join point: many chains end by adding it, and one
                        // more letter here moves on to state 198.
                        case 84:
                            if ((0x1000000010L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        // Second underscore of the "_xx_" step started at state 198: on '_' this
                        // loads the twelve chain heads at jjnextStates indexes 138 to 149 (90, 92,
                        // 95, 101, 102, 121, 138, 154, 159, 171, 180 and 190), each leading to a
                        // kind-24 end state.
                        case 85:
                            if (curChar == 95)
                                jjAddStates(138, 149);
                            break;
                        case 86:
                            if ((0x200000002000000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 87:
                        case 125:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(86);
                            break;
                        case 88:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 87;
                            break;
                        case 89:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 88;
                            break;
                        case 90:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 89;
                            break;
                        case 91:
                        case 105:
                        case 149:
                        case 160:
                        case 163:
                        case 166:
                        case 168:
                        case 172:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(40);
                            break;
                        case 92:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 91;
                            break;
                        case 93:
                        case 107:
                        case 174:
                            if ((0x4000000040000L & l) != 0L)
                                jjCheckNAdd(24);
                            break;
                        case 94:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 93;
                            break;
                        case 95:
                            if ((0x80000000800000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 94;
                            break;
                        case 96:
                            if ((0x8000000080L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 97:
                        case 183:
                            if ((0x20000000200L & l) != 0L)
                                jjCheckNAdd(96);
                            break;
                        case 98:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 97;
                            break;
                        case 99:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 98;
                            break;
                        case 100:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 99;
                            break;
                        case 101:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 100;
                            break;
                        case 102:
                            if ((0x1000000010L & l) != 0L)
                                jjCheckNAddStates(150, 154);
                            break;
                        case 103:
                        case 157:
                        case 289:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(21);
                            break;
                        case 104:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 103;
                            break;
                        case 106:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 105;
                            break;
                        case 108:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 107;
                            break;
                        case 109:
                            if ((0x80000000800000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 108;
                            break;
                        case 110:
                        case 122:
                            if ((0x200000002000L & l) != 0L)
                                jjCheckNAdd(21);
                            break;
                        case 111:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 110;
                            break;
                        case 112:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 111;
                            break;
                        case 113:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 112;
                            break;
                        case 114:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 113;
                            break;
                        case 115:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 114;
                            break;
                        case 116:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 115;
                            break;
                        case 117:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 116;
                            break;
                        case 118:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 117;
                            break;
                        case 119:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 118;
                            break;
                        case 120:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 119;
                            break;
                        case 121:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAddStates(155, 160);
                            break;
                        case 123:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 122;
                            break;
                        case 126:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 125;
                            break;
                        case 127:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 126;
                            break;
                        case 128:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 127;
                            break;
                        case 129:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 128;
                            break;
                        case 130:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 129;
                            break;
                        case 131:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 130;
                            break;
                        case 132:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 131;
                            break;
                        case 133:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 132;
                            break;
                        case 134:
                            if ((0x1000000010000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 135:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 136:
                            if ((0x4000000040L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 137:
                        case 374:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(136);
                            break;
                        case 138:
                            if ((0x8000000080000L & l) != 0L)
                                jjCheckNAddStates(161, 165);
                            break;
                        case 139:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(96);
                            break;
                        case 140:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 139;
                            break;
                        case 141:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 140;
                            break;
                        case 142:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 141;
                            break;
                        case 143:
                        case 155:
                        case 466:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(26);
                            break;
                        case 144:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 143;
                            break;
                        case 145:
                            if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 144;
                            break;
                        case 146:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 145;
                            break;
                        case 147:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 146;
                            break;
                        case 148:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 147;
                            break;
                        case 150:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 149;
                            break;
                        case 151:
                            if ((0x200000002L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 152:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 151;
                            break;
                        case 153:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 152;
                            break;
                        case 154:
                            if ((0x400000004L & l) != 0L)
                                jjAddStates(166, 167);
                            break;
                        case 156:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 155;
                            break;
                        case 158:
                            if ((0x200000002000000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 157;
                            break;
                        case 159:
                            if ((0x20000000200000L & l) != 0L)
                                jjAddStates(168, 171);
                            break;
                        case 161:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 160;
                            break;
                        case 162:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 161;
                            break;
                        case 164:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 163;
                            break;
                        case 165:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 164;
                            break;
                        case 167:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 166;
                            break;
                        case 169:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 168;
                            break;
                        case 170:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 169;
                            break;
                        case 171:
                            if ((0x100000001000L & l) != 0L)
                                jjAddStates(172, 174);
                            break;
                        case 173:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 172;
                            break;
                        case 175:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 174;
                            break;
                        case 176:
                            if ((0x80000000800000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 175;
                            break;
                        case 177:
                        case 181:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(26);
                            break;
                        case 178:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 177;
                            break;
                        case 179:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 178;
                            break;
                        case 180:
                            if ((0x4000000040000L & l) != 0L)
                                jjCheckNAddStates(175, 178);
                            break;
                        case 182:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 181;
                            break;
                        case 184:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 183;
                            break;
                        case 185:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 184;
                            break;
                        case 186:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 185;
                            break;
                        case 187:
                            if ((0x800000008L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 188:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(187);
                            break;
                        case 189:
                            if ((0x8000000080000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 190:
                            if ((0x800000008L & l) != 0L)
                                jjAddStates(179, 181);
                            break;
                        case 191:
                            if ((0x20000000200000L & l) != 0L)
                                jjCheckNAdd(24);
                            break;
                        case 192:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 191;
                            break;
                        case 193:
                            if ((0x20000000200000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 194:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 193;
                            break;
                        case 195:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(24);
                            break;
                        case 196:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 85;
                            break;
                        case 197:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 196;
                            break;
                        // State 198 starts a suffix: it takes '_', then state 197 and state 196
                        // each take one letter, and state 85 takes a second '_'. Chains that end
                        // with jjCheckNAdd(198) therefore only produce a kind when this suffix and
                        // a second part from the state-85 group follow.
                        case 198:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 197;
                            break;
                        case 199:
                        case 273:
                        case 434:
                            if ((0x4000000040000L & l) != 0L)
                                jjCheckNAdd(84);
                            break;
                        case 200:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 199;
                            break;
                        // State 201 proposes kind 37 and is shared by many chains (202, 298, 336,
                        // 450, 496, 505, 509 and others), so all of them add it with jjCheckNAdd.
                        case 201:
                            if ((0x1000000010L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 202:
                        case 298:
                        case 450:
                            if ((0x4000000040000L & l) != 0L)
                                jjCheckNAdd(201);
                            break;
                        case 203:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 202;
                            break;
                        case 204:
                            if ((0x200000002L & l) != 0L)
                                jjAddStates(75, 84);
                            break;
                        case 205:
                            if ((0x200000002000000L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 206:
                        case 316:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(205);
                            break;
                        case 207:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 206;
                            break;
                        // State 208 is the resume state after a first 'A'. Besides the kind-47
                        // run, three independent if/else chains test the same character, so one
                        // letter can start several continuations at once. Example: one letter adds
                        // state 24, where a third letter proposes kind 24, while another starts
                        // the walk 223, 222, 221 toward kind 37.
                        case 208:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 223;
                            else if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(24);
                            else if ((0x400000004L & l) != 0L)
                                jjCheckNAdd(189);
                            else if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 215;
                            else if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 213;
                            else if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 211;
                            else if ((0x1000000010L & l) != 0L)
                                jjCheckNAdd(24);
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 218;
                            else if ((0x1000000010L & l) != 0L)
                                jjCheckNAdd(37);
                            else if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 207;
                            break;
                        case 209:
                            if ((0x1000000010L & l) != 0L)
                                jjCheckNAdd(37);
                            break;
                        case 210:
                            if ((0x1000000010L & l) != 0L)
                                jjCheckNAdd(24);
                            break;
                        // State 211 is where scanning continues after AT is recorded as kind 20.
                        // One letter adds state 30, and one more accepted letter there proposes
                        // kind 24. The resulting four-character kind-24 match replaces kind 20 as
                        // the longer match and beats kind 47 at the same index.
                        case 211:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 212:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 211;
                            break;
                        case 213:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(189);
                            break;
                        case 214:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 213;
                            break;
                        case 216:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 215;
                            break;
                        case 217:
                            if ((0x400000004L & l) != 0L)
                                jjCheckNAdd(189);
                            break;
                        case 218:
                        case 441:
                            if ((0x1000000010L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 219:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 218;
                            break;
                        case 220:
                        case 260:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(24);
                            break;
                        case 221:
                            if ((0x200000002000000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 222:
                        case 337:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(221);
                            break;
                        case 223:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 222;
                            break;
                        case 224:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 223;
                            break;
                        case 225:
                            if ((0x20000000200L & l) != 0L)
                                jjAddStates(72, 74);
                            break;
                        case 226:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 227:
                        case 271:
                        case 363:
                        case 409:
                        case 412:
                        case 415:
                        case 417:
                        case 432:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(226);
                            break;
                        case 228:
                        case 372:
                            if ((0x4000000040000L & l) != 0L)
                                jjCheckNAdd(40);
                            break;
                        case 229:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 228;
                            break;
                        case 230:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 229;
                            break;
                        case 231:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 230;
                            break;
                        case 232:
                            if ((0x10000000100000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 233:
                        case 296:
                        case 393:
                        case 420:
                        case 423:
                        case 426:
                        case 428:
                        case 448:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(232);
                            break;
                        case 234:
                            if ((0x4000000040L & l) != 0L)
                                jjAddStates(67, 71);
                            break;
                        case 235:
                            if ((0x400000004000L & l) != 0L && kind > 8)
                                kind = 8;
                            break;
                        case 236:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 235;
                            break;
                        case 237:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 236;
                            break;
                        case 238:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 237;
                            break;
                        case 239:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 238;
                            break;
                        case 240:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 239;
                            break;
                        case 241:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 240;
                            break;
                        case 242:
                            if ((0x80000000800L & l) != 0L && kind > 8)
                                kind = 8;
                            break;
                        case 243:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 242;
                            break;
                        case 244:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 243;
                            break;
                        case 245:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 244;
                            break;
                        case 246:
                            if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 245;
                            break;
                        case 247:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 246;
                            break;
                        case 248:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 247;
                            break;
                        case 249:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 248;
                            break;
                        case 250:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 249;
                            break;
                        case 251:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 250;
                            break;
                        case 252:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 251;
                            break;
                        case 253:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 252;
                            break;
                        case 254:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 253;
                            break;
                        case 255:
                            if ((0x8000000080L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 256:
                        case 459:
                            if ((0x20000000200L & l) != 0L)
                                jjCheckNAdd(255);
                            break;
                        case 257:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 256;
                            break;
                        case 258:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 257;
                            break;
                        case 259:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 258;
                            break;
                        case 261:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 260;
                            break;
                        case 262:
                            if ((0x8000000080L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 263:
                        case 487:
                            if ((0x20000000200L & l) != 0L)
                                jjCheckNAdd(262);
                            break;
                        case 264:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 263;
                            break;
                        case 265:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 264;
                            break;
                        case 266:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 265;
                            break;
                        case 267:
                            if ((0x1000000010L & l) != 0L)
                                jjCheckNAddStates(55, 66);
                            break;
                        case 268:
                            if ((0x2000000020L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 269:
                        case 402:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(268);
                            break;
                        case 270:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 269;
                            break;
                        case 272:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 271;
                            break;
                        case 274:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 273;
                            break;
                        case 275:
                            if ((0x80000000800000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 274;
                            break;
                        case 276:
                        case 313:
                            if ((0x200000002000L & l) != 0L)
                                jjCheckNAdd(268);
                            break;
                        case 277:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 276;
                            break;
                        case 278:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 277;
                            break;
                        case 279:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 278;
                            break;
                        case 280:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 279;
                            break;
                        case 281:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 280;
                            break;
                        case 282:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 281;
                            break;
                        case 283:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 282;
                            break;
                        case 284:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 283;
                            break;
                        case 285:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 284;
                            break;
                        case 286:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 285;
                            break;
                        case 287:
                            if ((0x40000000400000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 288:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 287;
                            break;
                        case 290:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 289;
                            break;
                        case 291:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 290;
                            break;
                        case 292:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 291;
                            break;
                        case 293:
                            if ((0x2000000020L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 294:
                        case 406:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(293);
                            break;
                        case 295:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 294;
                            break;
                        case 297:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 296;
                            break;
                        case 299:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 298;
                            break;
                        case 300:
                            if ((0x80000000800000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 299;
                            break;
                        case 301:
                        case 334:
                            if ((0x200000002000L & l) != 0L)
                                jjCheckNAdd(293);
                            break;
                        case 302:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 301;
                            break;
                        case 303:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 302;
                            break;
                        case 304:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 303;
                            break;
                        case 305:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 304;
                            break;
                        case 306:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 305;
                            break;
                        case 307:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 306;
                            break;
                        case 308:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 307;
                            break;
                        case 309:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 308;
                            break;
                        case 310:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 309;
                            break;
                        case 311:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 310;
                            break;
                        case 312:
                            if ((0x10000000100000L & l) != 0L)
                                jjAddStates(41, 54);
                            break;
                        // State 314, the resume state after a first 'T', runs six independent
                        // tests on the second character. One of them proposes kind 37 at once, and
                        // the others start chains toward kinds 24 and 37 or toward the state-198
                        // and state-84 joins. The if/else chains are split so that one letter can
                        // start several chains that each need a different next state.
                        case 314:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 349;
                            else if ((0x1000000010000L & l) != 0L) {
                                if (kind > 37)
                                    kind = 37;
                            } else if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 344;
                            else if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 332;
                            else if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(30);
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 347;
                            else if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 334;
                            else if ((0x1000000010000L & l) != 0L)
                                jjCheckNAdd(198);
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(201);
                            else if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 323;
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 328;
                            else if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 313;
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 326;
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(84);
                            break;
                        case 315:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(84);
                            break;
                        case 317:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 316;
                            break;
                        case 318:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 317;
                            break;
                        case 319:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 318;
                            break;
                        case 320:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 319;
                            break;
                        case 321:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 320;
                            break;
                        case 322:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 321;
                            break;
                        case 323:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 322;
                            break;
                        case 324:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 323;
                            break;
                        case 325:
                            if ((0x1000000010000L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        // State 326 is where scanning continues after TO is recorded as kind 22.
                        // Any of three letters proposes kind 37 for a three-character word, which
                        // beats kind 47 at the same index, and also adds state 198 so that an
                        // underscore suffix can follow.
                        case 326:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x4000000040L & l) != 0L) {
                                if (kind > 37)
                                    kind = 37;
                            } else if ((0x400000004000L & l) != 0L) {
                                if (kind > 37)
                                    kind = 37;
                            } else if ((0x1000000010L & l) != 0L && kind > 37)
                                kind = 37;
                            if ((0x4000000040L & l) != 0L)
                                jjCheckNAdd(198);
                            else if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(198);
                            else if ((0x1000000010L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 327:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 326;
                            break;
                        case 328:
                            if ((0x4000000040L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 329:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 328;
                            break;
                        case 330:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 331:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(187);
                            break;
                        case 332:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 331;
                            break;
                        case 333:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 332;
                            break;
                        case 335:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 334;
                            break;
                        case 336:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(201);
                            break;
                        case 338:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 337;
                            break;
                        case 339:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 338;
                            break;
                        case 340:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 339;
                            break;
                        case 341:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 340;
                            break;
                        case 342:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 341;
                            break;
                        case 343:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 342;
                            break;
                        case 344:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 343;
                            break;
                        case 345:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 344;
                            break;
                        case 346:
                            if ((0x1000000010000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 347:
                            if ((0x400000004000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 348:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 347;
                            break;
                        case 349:
                            if ((0x4000000040L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 350:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 349;
                            break;
                        case 351:
                            if ((0x8000000080000L & l) != 0L)
                                jjCheckNAddStates(119, 137);
                            break;
                        case 352:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(255);
                            break;
                        case 353:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 352;
                            break;
                        case 354:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 353;
                            break;
                        case 355:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 354;
                            break;
                        case 356:
                            if ((0x100000001000L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 357:
                        case 400:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(356);
                            break;
                        case 358:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 357;
                            break;
                        case 359:
                            if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 358;
                            break;
                        case 360:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 359;
                            break;
                        case 361:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 360;
                            break;
                        case 362:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 361;
                            break;
                        case 364:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 363;
                            break;
                        case 365:
                            if ((0x4000000040000L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 366:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 367:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 366;
                            break;
                        case 368:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 367;
                            break;
                        case 369:
                            if ((0x400000004L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        case 370:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 369;
                            break;
                        case 373:
                            if ((0x2000000020000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 372;
                            break;
                        case 375:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 374;
                            break;
                        case 376:
                            if ((0x400000004000000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 375;
                            break;
                        case 377:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 376;
                            break;
                        case 378:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 379:
                            if ((0x2000000020L & l) != 0L)
                                jjCheckNAdd(26);
                            break;
                        case 380:
                            if ((0x10000000100L & l) != 0L)
                                jjCheckNAdd(37);
                            break;
                        case 381:
                            if ((0x10000000100L & l) != 0L)
                                jjCheckNAdd(26);
                            break;
                        case 382:
                            if ((0x400000004000L & l) != 0L)
                                jjCheckNAdd(262);
                            break;
                        case 383:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 382;
                            break;
                        case 384:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 383;
                            break;
                        case 385:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 384;
                            break;
                        case 386:
                            if ((0x100000001000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 387:
                        case 404:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(386);
                            break;
                        case 388:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 387;
                            break;
                        case 389:
                            if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 388;
                            break;
                        case 390:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 389;
                            break;
                        case 391:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 390;
                            break;
                        case 392:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 391;
                            break;
                        case 394:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 393;
                            break;
                        case 395:
                            if ((0x4000000040000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 396:
                            if ((0x200000002L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 397:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 396;
                            break;
                        case 398:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 397;
                            break;
                        case 399:
                            if ((0x400000004L & l) != 0L)
                                jjAddStates(37, 40);
                            break;
                        case 401:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 400;
                            break;
                        case 403:
                            if ((0x200000002000000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 402;
                            break;
                        case 405:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 404;
                            break;
                        case 407:
                            if ((0x200000002000000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 406;
                            break;
                        case 408:
                            if ((0x20000000200000L & l) != 0L)
                                jjAddStates(29, 36);
                            break;
                        case 410:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 409;
                            break;
                        case 411:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 410;
                            break;
                        case 413:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 412;
                            break;
                        case 414:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 413;
                            break;
                        case 416:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 415;
                            break;
                        case 418:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 417;
                            break;
                        case 419:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 418;
                            break;
                        case 421:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 420;
                            break;
                        case 422:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 421;
                            break;
                        case 424:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 423;
                            break;
                        case 425:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 424;
                            break;
                        case 427:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 426;
                            break;
                        case 429:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 428;
                            break;
                        case 430:
                            if ((0x8000000080000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 429;
                            break;
                        case 431:
                            if ((0x100000001000L & l) != 0L)
                                jjCheckNAddStates(14, 28);
                            break;
                        case 433:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 432;
                            break;
                        case 435:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 434;
                            break;
                        case 436:
                            if ((0x80000000800000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 435;
                            break;
                        case 437:
                        case 457:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(356);
                            break;
                        case 438:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 437;
                            break;
                        case 439:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 438;
                            break;
                        case 440:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(96);
                            break;
                        case 442:
                            if ((0x20000000200L & l) != 0L)
                                jjCheckNAdd(40);
                            break;
                        case 443:
                            if ((0x200000002000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 442;
                            break;
                        case 444:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 443;
                            break;
                        case 445:
                            if ((0x2000000020L & l) != 0L)
                                jjCheckNAdd(30);
                            break;
                        case 446:
                            if ((0x4000000040L & l) != 0L)
                                jjCheckNAdd(40);
                            break;
                        case 447:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 446;
                            break;
                        case 449:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 448;
                            break;
                        case 451:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 450;
                            break;
                        case 452:
                            if ((0x80000000800000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 451;
                            break;
                        case 453:
                        case 485:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(386);
                            break;
                        case 454:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 453;
                            break;
                        case 455:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 454;
                            break;
                        case 456:
                            if ((0x4000000040000L & l) != 0L)
                                jjAddStates(104, 118);
                            break;
                        case 458:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 457;
                            break;
                        case 460:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 459;
                            break;
                        case 461:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 460;
                            break;
                        case 462:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 461;
                            break;
                        case 463:
                            if ((0x800000008L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 464:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 463;
                            break;
                        case 465:
                            if ((0x8000000080000L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 468:
                            if ((0x800000008L & l) != 0L)
                                jjCheckNAdd(21);
                            break;
                        case 469:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 468;
                            break;
                        case 470:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 469;
                            break;
                        case 471:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 470;
                            break;
                        case 472:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 471;
                            break;
                        case 473:
                            if ((0x10000000100L & l) != 0L)
                                jjCheckNAdd(40);
                            break;
                        case 474:
                            if ((0x8000000080L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 473;
                            break;
                        case 475:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 474;
                            break;
                        // States 476 to 484 form three chains ending in kind 36 at 476, 478 and
                        // 481; their heads 477, 480 and 484 are part of the group at jjnextStates
                        // indexes 104 to 118.
                        case 476:
                            if ((0x10000000100000L & l) != 0L && kind > 36)
                                kind = 36;
                            break;
                        case 477:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 476;
                            break;
                        case 478:
                            if ((0x800000008L & l) != 0L && kind > 36)
                                kind = 36;
                            break;
                        case 479:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 478;
                            break;
                        case 480:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 479;
                            break;
                        case 481:
                            if ((0x400000004000L & l) != 0L && kind > 36)
                                kind = 36;
                            break;
                        case 482:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 481;
                            break;
                        case 483:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 482;
                            break;
                        case 484:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 483;
                            break;
                        case 486:
                            if ((0x2000000020L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 485;
                            break;
                        case 488:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 487;
                            break;
                        case 489:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 488;
                            break;
                        case 490:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 489;
                            break;
                        case 491:
                            if ((0x800000008L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 492:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 491;
                            break;
                        case 493:
                            if ((0x8000000080000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 494:
                            if ((0x800000008L & l) != 0L)
                                jjAddStates(6, 13);
                            break;
                        case 495:
                            if ((0x20000000200000L & l) != 0L)
                                jjCheckNAdd(84);
                            break;
                        // State 496, the resume state after a first 'C', tests the same letter six
                        // separate times, starting six continuations at once: states 201, 507,
                        // 505, 84, 497 and 495. The repeated mask is needed because each test adds
                        // a different state.
                        case 496:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(201);
                            else if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 503;
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 507;
                            else if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(189);
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 505;
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(84);
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 497;
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 495;
                            break;
                        case 497:
                            if ((0x20000000200000L & l) != 0L)
                                jjCheckNAdd(198);
                            break;
                        case 498:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 497;
                            break;
                        case 499:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(84);
                            break;
                        case 500:
                            if ((0x800000008000L & l) != 0L)
                                jjCheckNAdd(189);
                            break;
                        case 501:
                            if ((0x200000002L & l) != 0L)
                                jjCheckNAdd(40);
                            break;
                        case 502:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 501;
                            break;
                        case 503:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 502;
                            break;
                        case 504:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 503;
                            break;
                        case 505:
                            if ((0x20000000200000L & l) != 0L)
                                jjCheckNAdd(201);
                            break;
                        case 506:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 505;
                            break;
                        case 507:
                            if ((0x20000000200000L & l) != 0L && kind > 37)
                                kind = 37;
                            break;
                        case 508:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 507;
                            break;
                        case 509:
                            if ((0x10000000100000L & l) != 0L)
                                jjCheckNAdd(201);
                            break;
                        case 510:
                            if ((0x2000000020L & l) != 0L)
                                jjAddStates(0, 5);
                            break;
                        // States 511 to 523 form a chain ending in kind 9. Head 523 is reached
                        // from state 524 after "END_", so a word that starts with that prefix and
                        // walks the chain becomes kind 9.
                        case 511:
                            if ((0x80000000800L & l) != 0L && kind > 9)
                                kind = 9;
                            break;
                        case 512:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 511;
                            break;
                        case 513:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 512;
                            break;
                        case 514:
                            if ((0x100000001000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 513;
                            break;
                        case 515:
                            if ((0x400000004L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 514;
                            break;
                        case 516:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 515;
                            break;
                        case 517:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 516;
                            break;
                        case 518:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 517;
                            break;
                        case 519:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 518;
                            break;
                        case 520:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 519;
                            break;
                        case 521:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 520;
                            break;
                        case 522:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 521;
                            break;
                        case 523:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 522;
                            break;
                        // State 524 follows "END_" (see jjStopStringLiteralDfa_0 position 3) and
                        // starts the three chains toward kind 9: 544 down to 539, 534 down to 528,
                        // and 523 down to 511.
                        case 524:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 544;
                            else if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 534;
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 523;
                            break;
                        // State 525 follows "END". On '_' it adds 545, 535 and 524, the states
                        // that can follow the underscore in each of the chains leading to kind 9.
                        case 525:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 545;
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 535;
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 524;
                            break;
                        // State 526 follows "EN" and on the next letter adds 546, 536 and 525,
                        // keeping all three kind-9 paths alive in parallel with the kind-47 run.
                        case 526:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 546;
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 536;
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 525;
                            break;
                        // State 527 follows a first 'E'. On one letter it proposes kind 24 for a
                        // two-character word. Other letters start the walks to the kind-24 states
                        // 134 and 40 through 551 and 549, or keep the END_ paths alive through
                        // 547, 537 and 526.
                        case 527:
                            if ((0x7fffffec7fffffeL & l) != 0L) {
                                if (kind > 47)
                                    kind = 47;
                                jjCheckNAdd(9);
                            }
                            if ((0x2000000020000L & l) != 0L) {
                                if (kind > 24)
                                    kind = 24;
                            } else if ((0x100000001000000L & l) != 0L)
                                jjCheckNAdd(134);
                            else if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 547;
                            if ((0x100000001000000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 549;
                            else if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 537;
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 526;
                            break;
                        case 528:
                            if ((0x400000004000L & l) != 0L && kind > 9)
                                kind = 9;
                            break;
                        case 529:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 528;
                            break;
                        case 530:
                            if ((0x20000000200L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 529;
                            break;
                        case 531:
                            if ((0x10000000100000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 530;
                            break;
                        case 532:
                            if ((0x800000008L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 531;
                            break;
                        case 533:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 532;
                            break;
                        case 534:
                            if ((0x20000000200000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 533;
                            break;
                        case 535:
                            if ((0x4000000040L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 534;
                            break;
                        case 536:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 535;
                            break;
                        case 537:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 536;
                            break;
                        case 538:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 537;
                            break;
                        case 539:
                            if ((0x200000002000L & l) != 0L && kind > 9)
                                kind = 9;
                            break;
                        case 540:
                            if ((0x200000002L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 539;
                            break;
                        case 541:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 540;
                            break;
                        case 542:
                            if ((0x8000000080L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 541;
                            break;
                        case 543:
                            if ((0x800000008000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 542;
                            break;
                        case 544:
                            if ((0x4000000040000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 543;
                            break;
                        case 545:
                            if ((0x1000000010000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 544;
                            break;
                        case 546:
                            if (curChar == 95)
                                jjstateSet[jjnewStateCnt++] = 545;
                            break;
                        case 547:
                            if ((0x1000000010L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 546;
                            break;
                        case 548:
                            if ((0x400000004000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 547;
                            break;
                        case 549:
                            if ((0x1000000010000L & l) != 0L)
                                jjCheckNAdd(40);
                            break;
                        case 550:
                            if ((0x100000001000000L & l) != 0L)
                                jjstateSet[jjnewStateCnt++] = 549;
                            break;
                        case 551:
                            if ((0x100000001000000L & l) != 0L)
                                jjCheckNAdd(134);
                            break;
                        // State 552, the last entry of the group jjAddStates(0, 5) loads, proposes
                        // kind 24 on a single letter.
                        case 552:
                            if ((0x2000000020000L & l) != 0L && kind > 24)
                                kind = 24;
                            break;
                        default:
                            break;
                    }
                } while (i != startsAt);
            } else {
                // Codes from 128 up: no state has a case here, so every listed state is dropped,
                // no kind is proposed, and the scan ends after this character.
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do {
                    switch (jjstateSet[--i]) {
                        default:
                            break;
                    }
                } while (i != startsAt);
            }
            // A kind proposed for this character becomes the best match so far, ending at curPos.
            // Since characters are examined left to right, a later proposal always replaces an
            // earlier one, which makes the longest match win; kind is then reset for the next
            // character.
            if (kind != 0x7fffffff) {
                jjmatchedKind = kind;
                jjmatchedPos = curPos;
                kind = 0x7fffffff;
            }
            // curPos now counts the characters examined, which is the length returned if the scan
            // stops here.
            ++curPos;
            // Swaps the halves: i takes the end of the states just written, jjnewStateCnt restarts
            // at the old startsAt, and startsAt becomes the other half's base (553 - 0 = 553 or
            // 553 - 553 = 0). If nothing was written, i equals the new startsAt and the scan ends.
            // Example: if the first round adds two states at slots 553 and 554, then i = 555 and
            // startsAt = 553, so the next round reads 554 and 553 and writes from slot 0.
            if ((i = jjnewStateCnt) == (startsAt = 553 - (jjnewStateCnt = startsAt)))
                return curPos;
            // A new character is read only while some state is still live, so the stream is read
            // at most one character past the final match.
            try {
                curChar = input_stream.readChar();
            } catch (java.io.IOException e) {
                // End of input: curPos already counts the last character examined, and the
                // recorded match stands.
                return curPos;
            }
        }
    }

    /**
     * Literal matcher for the comment state. Only '*' can start a literal here; any other
     * character returns 1 with no match recorded, and getNextToken turns that into kind 3.
     */
    private int jjMoveStringLiteralDfa0_1() {
        switch (curChar) {
            case 42:
                return jjMoveStringLiteralDfa1_1(0x4L);
            default:
                return 1;
        }
    }

    /**
     * Looks for ')' after '*'. The pair is kind 2, and jjnewLexState sends kind 2 back to DEFAULT.
     * Anything else returns length 2 with no match, so getNextToken records kind 3 at index 0 and
     * backs up one character. Example: in "**)" only the first '*' is consumed, and the second is
     * examined again so that it can pair with ')'.
     */
    private int jjMoveStringLiteralDfa1_1(long active0) {
        try {
            curChar = input_stream.readChar();
        } catch (java.io.IOException e) {
            // Input ended right after '*': length 1 with no match, so the '*' becomes a kind-3
            // piece.
            return 1;
        }
        switch (curChar) {
            // A ')' without a preceding '*' never reaches here, because this method only runs
            // after '*'.
            case 41:
                if ((active0 & 0x4L) != 0L)
                    return jjStopAtPos(1, 2);
                return 2;
            default:
                return 2;
        }
    }

    /**
     * Groups of state numbers for jjAddStates and jjCheckNAddStates; a call with (start, end)
     * pushes entries start through end inclusive. Example: jjAddStates(101, 103) pushes states 12,
     * 15 and 19, the heads of the three chains that end in kind 35.
     */
    static final int[] jjnextStates = {
            527, 538, 548, 550, 551, 552, 496, 498, 499, 500, 504, 506, 508, 509, 433, 436,
            439, 440, 30, 441, 24, 444, 40, 21, 445, 447, 449, 452, 455, 411, 414, 416,
            419, 422, 425, 427, 430, 401, 403, 405, 407, 314, 315, 324, 325, 327, 329, 330,
            333, 335, 336, 345, 346, 348, 350, 270, 272, 275, 226, 286, 288, 292, 295, 297,
            300, 232, 311, 241, 254, 259, 261, 266, 227, 231, 233, 208, 209, 210, 212, 214,
            216, 217, 219, 220, 224, 200, 203, 47, 55, 63, 72, 82, 36, 38, 23, 25, 27, 29,
            31, 32, 33, 12, 15, 19, 458, 462, 464, 465, 466, 467, 472, 475, 477, 480, 484, 486,
            490, 492, 493, 355, 362, 364, 365, 368, 370, 371, 373, 377, 378, 40, 379, 380, 381,
            385, 392, 394, 395, 398, 90, 92, 95, 101, 102, 121, 138, 154, 159, 171, 180, 190, 104,
            106, 109, 40, 120, 123, 124, 133, 134, 135, 137, 142, 148, 150, 37, 153, 156,
            158, 162, 165, 167, 170, 173, 176, 179, 182, 186, 188, 189, 192, 194, 195,
    };
    /**
     * Fixed text for each kind, used by jjFillToken instead of reading the stream; null means the
     * text is taken from the input. Kinds 12 to 19 are the punctuation literals, for example kind
     * 14 is ":=" and kind 18 is "(".
     */
    public static final String[] jjstrLiteralImages = {
            "", null, null, null, null, null, null, null, null, null, null, null, ":",
            ";", ":=", ",", "[", "]", "(", ")", null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, null, null,
    };
    /**
     * Index 0 is DEFAULT and index 1 is the comment state; SwitchTo accepts only these two
     * indexes.
     */
    public static final String[] lexStateNames = {
            "DEFAULT",
            "WithinComment",
    };
    /**
     * Lexical state to enter after each kind, where -1 means stay: kind 1 enters state 1 and kind
     * 2 returns to state 0, which brackets comments.
     */
    public static final int[] jjnewLexState = {
            -1, 1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
    };
    /**
     * Kinds returned as tokens, with bit n standing for kind n; since there is only one long,
     * every kind has to stay below 64. The set covers kind 0 (end of input), kinds 6 to 24, kinds
     * 35 to 37 and kind 47.
     */
    static final long[] jjtoToken = {
            0x803801ffffc1L,
    };
    /**
     * Kinds that are matched and dropped: 1, 2, 4 and 5 (0x36), so both comment delimiters produce
     * no token.
     */
    static final long[] jjtoSkip = {
            0x36L,
    };
    /**
     * Kind 3 (0x8) is kept as a prefix while matching goes on; each comment character other than
     * the closing pair is such a piece.
     */
    static final long[] jjtoMore = {
            0x8L,
    };
    /**
     * Character source; ReInit swaps in a new one.
     */
    protected SimpleCharStream input_stream;
    /**
     * Round stamp per state: jjrounds[s] == jjround means state s has already been added for the
     * current character.
     */
    private final int[] jjrounds = new int[553];
    /**
     * Two halves of 553 slots, one for the current character and one for the next; see jjMoveNfa_0
     * for how they alternate.
     */
    private final int[] jjstateSet = new int[1106];
    /**
     * Character under examination, shared by the literal matchers and the scanner, which read
     * ahead into it and leave it holding the first character past the match.
     */
    protected char curChar;

    /**
     * Starts in lexical state 0, the field default.
     */
    public PlcILParserTokenManager(SimpleCharStream stream) {

        input_stream = stream;
    }

    /**
     * Starts in the given lexical state; SwitchTo throws TokenMgrError for anything other than 0
     * or 1.
     */
    public PlcILParserTokenManager(SimpleCharStream stream, int lexState) {
        this(stream);

        SwitchTo(lexState);
    }

    /**
     * Reuses this instance on a new stream: returns to the default lexical state and clears the
     * round stamps, so no state from an earlier scan looks as if it has already been added.
     */
    public void ReInit(SimpleCharStream stream) {
        jjnewStateCnt = 0;
        jjmatchedPos = 0;
        curLexState = defaultLexState;
        input_stream = stream;
        ReInitRounds();
    }

    /**
     * Stamps every state with 0x80000000 and sets jjround to 0x80000001, so the first ++jjround
     * gives 0x80000002, a value no state carries.
     */
    private void ReInitRounds() {
        int i;
        jjround = 0x80000001;
        for (i = 553; i-- > 0; )
            jjrounds[i] = 0x80000000;
    }

    /**
     * ReInit first resets to the default state, then SwitchTo applies lexState, so an invalid
     * lexState throws after the stream has already been replaced.
     */
    public void ReInit(SimpleCharStream stream, int lexState) {
        ReInit(stream);

        SwitchTo(lexState);
    }

    /**
     * Only 0 and 1 are valid because there are two lexical states; on the error path curLexState
     * is not written, as the message says.
     */
    public void SwitchTo(int lexState) {
        if (lexState >= 2 || lexState < 0)
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", TokenMgrError.INVALID_LEXICAL_STATE);
        else
            curLexState = lexState;
    }

    /**
     * Builds a Token for jjmatchedKind: the fixed text from jjstrLiteralImages when there is one,
     * otherwise the characters the stream has marked since BeginToken, together with the begin and
     * end line and column the stream reports.
     */
    protected Token jjFillToken() {
        String im = jjstrLiteralImages[jjmatchedKind];
        // For kinds with a null entry, such as kind 47, the text comes from the input as typed;
        // for punctuation the stored literal is used.
        String curTokenImage = (im == null) ? input_stream.GetImage() : im;
        int beginLine = input_stream.getBeginLine();
        int beginColumn = input_stream.getBeginColumn();
        int endLine = input_stream.getEndLine();
        int endColumn = input_stream.getEndColumn();
        Token t = Token.newToken(jjmatchedKind, curTokenImage);

        t.beginLine = beginLine;
        t.endLine = endLine;
        t.beginColumn = beginColumn;
        t.endColumn = endColumn;

        return t;
    }

    /**
     * Lexical state for the next token: 0 for DEFAULT, 1 inside a comment; token kinds switch it
     * through jjnewLexState.
     */
    int curLexState = 0;
    int defaultLexState = 0;
    /**
     * Write index in jjstateSet for states of the next character; jjMoveNfa_0 moves it between the
     * two halves.
     */
    int jjnewStateCnt;
    /**
     * Stamp of the current character, incremented once per character in jjMoveNfa_0.
     */
    int jjround;
    /**
     * Index within the current token of the last character of the best match; the token is
     * jjmatchedPos + 1 characters long.
     */
    int jjmatchedPos;
    /**
     * Kind of the best match so far; 0x7fffffff means nothing has matched.
     */
    int jjmatchedKind;

    /**
     * Returns the next token. Each pass of the outer loop starts a new token at the stream's
     * position. The inner loop repeats for kind 3 pieces, and skipped kinds go back to the outer
     * loop. Input that nothing matches, and input that ends inside a comment, throw TokenMgrError;
     * end of input otherwise gives a kind-0 token.
     */
    public Token getNextToken() {
        Token matchedToken;
        int curPos = 0;

        EOFLoop:
        for (; ; ) {
            try {
                // BeginToken failing means no characters remain, so a kind-0 token is returned
                // whose text is entry 0 of jjstrLiteralImages.
                curChar = input_stream.BeginToken();
            } catch (java.io.IOException e) {
                jjmatchedKind = 0;
                matchedToken = jjFillToken();

                return matchedToken;
            }

            for (; ; ) {
                switch (curLexState) {
                    case 0:
                        try {
                            // backup(0) moves nothing. Characters in the 0x100000200L mask
                            // (checked only for codes up to 32) are then skipped, and each call to
                            // BeginToken restarts the token after them.
                            input_stream.backup(0);
                            while (curChar <= 32 && (0x100000200L & (1L << curChar)) != 0L)
                                curChar = input_stream.BeginToken();
                        } catch (java.io.IOException e1) {
                            // Input ended while blanks were being skipped; the outer loop's
                            // BeginToken then reports end of input.
                            continue EOFLoop;
                        }
                        // The best match is cleared before the matcher runs, so a kind left over
                        // from the previous token cannot be reused.
                        jjmatchedKind = 0x7fffffff;
                        jjmatchedPos = 0;
                        curPos = jjMoveStringLiteralDfa0_0();
                        break;
                    case 1:
                        // In the comment state a character that nothing else matched becomes kind
                        // 3, one character long, so comment text is consumed one character at a
                        // time until "*)".
                        jjmatchedKind = 0x7fffffff;
                        jjmatchedPos = 0;
                        curPos = jjMoveStringLiteralDfa0_1();
                        if (jjmatchedPos == 0 && jjmatchedKind > 3) {
                            jjmatchedKind = 3;
                        }
                        break;
                }
                // Backs up over characters read past the match, because the matchers read one
                // character ahead to see whether the match could grow. Example: '(' followed by
                // 'x' gives jjmatchedPos 0 and curPos 2, so 2 - 0 - 1 = 1 character goes back and
                // 'x' starts the next token.
                if (jjmatchedKind != 0x7fffffff) {
                    if (jjmatchedPos + 1 < curPos)
                        input_stream.backup(curPos - jjmatchedPos - 1);
                    // Token kinds are built before the lexical state changes, so the token's text
                    // and positions describe the characters just matched.
                    if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L) {
                        matchedToken = jjFillToken();

                        // Kind 1 and kind 2 never reach this line, because they are in the skip
                        // set; for returned kinds jjnewLexState holds -1.
                        if (jjnewLexState[jjmatchedKind] != -1)
                            curLexState = jjnewLexState[jjmatchedKind];
                        return matchedToken;
                    } else if ((jjtoSkip[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L) {
                        if (jjnewLexState[jjmatchedKind] != -1)
                            curLexState = jjnewLexState[jjmatchedKind];

                        // break leaves the inner loop, and the outer loop's BeginToken starts a
                        // fresh token after the skipped text.
                        break;
                    } else {
                        // Kind-3 pieces stay part of the text being built: matching restarts on
                        // the next character without BeginToken, with curPos back at 0 and no
                        // match recorded.
                        if (jjnewLexState[jjmatchedKind] != -1)
                            curLexState = jjnewLexState[jjmatchedKind];
                        curPos = 0;
                        jjmatchedKind = 0x7fffffff;
                        // If no character follows, as with an unterminated comment, control falls
                        // through to the error report below.
                        try {
                            curChar = input_stream.readChar();
                            continue;
                        } catch (java.io.IOException e1) {
                        }
                    }
                }
                // Reached when nothing matched, or when input ended in the middle of kind-3
                // pieces. Reading one character and backing up again shows whether input has
                // ended, and the result decides the position and text put into the TokenMgrError.
                int error_line = input_stream.getEndLine();
                int error_column = input_stream.getEndColumn();
                String error_after = null;
                boolean EOFSeen = false;
                try {
                    // Only whether this read succeeds matters; the following backup(1) returns the
                    // stream to where it was.
                    input_stream.readChar();
                    input_stream.backup(1);
                } catch (java.io.IOException e1) {
                    EOFSeen = true;
                    // At end of input the error points one column past the last character, or to
                    // column 0 of the next line if that character was '\n' or '\r'.
                    error_after = curPos <= 1 ? "" : input_stream.GetImage();
                    if (curChar == '\n' || curChar == '\r') {
                        error_line++;
                        error_column = 0;
                    } else
                        error_column++;
                }
                if (!EOFSeen) {
                    input_stream.backup(1);
                    error_after = curPos <= 1 ? "" : input_stream.GetImage();
                }
                throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, TokenMgrError.LEXICAL_ERROR);
            }
        }
    }

    /**
     * Adds state for the next character unless its stamp shows it was already added this round,
     * then stamps it. This keeps shared end states and looping states such as 9 from being listed
     * twice.
     */
    private void jjCheckNAdd(int state) {
        if (jjrounds[state] != jjround) {
            jjstateSet[jjnewStateCnt++] = state;
            jjrounds[state] = jjround;
        }
    }

    /**
     * Pushes jjnextStates[start] through jjnextStates[end] with no duplicate check; because of the
     * do-while, start == end still pushes one state. Example: jjAddStates(0, 5) pushes 527, 538,
     * 548, 550, 551 and 552.
     */
    private void jjAddStates(int start, int end) {
        do {
            jjstateSet[jjnewStateCnt++] = jjnextStates[start];
        } while (start++ != end);
    }

    /**
     * Adds two states with the duplicate check, for letters that lead into two chains at once,
     * such as state 0 adding 43 and 37.
     */
    private void jjCheckNAddTwoStates(int state1, int state2) {
        jjCheckNAdd(state1);
        jjCheckNAdd(state2);
    }

    /**
     * Same range walk as jjAddStates but through jjCheckNAdd, for groups that share states with
     * others that may already have been added in the same round.
     */
    private void jjCheckNAddStates(int start, int end) {
        do {
            jjCheckNAdd(jjnextStates[start]);
        } while (start++ != end);
    }

}
