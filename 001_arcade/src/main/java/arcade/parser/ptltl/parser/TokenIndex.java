/*
 * Maps each ptltl token class to a fixed integer. Applying this visitor to a token dispatches to
 * the matching case method, which stores the number in index for the caller to read afterwards.
 * The numbers run without gaps or repeats from 0 for TTrue to 37 for EOF, one per token type.
 */
package arcade.parser.ptltl.parser;

import arcade.parser.ptltl.analysis.AnalysisAdapter;
import arcade.parser.ptltl.node.EOF;
import arcade.parser.ptltl.node.TAdd;
import arcade.parser.ptltl.node.TAlways;
import arcade.parser.ptltl.node.TAnd;
import arcade.parser.ptltl.node.TColon;
import arcade.parser.ptltl.node.TComma;
import arcade.parser.ptltl.node.TDiv;
import arcade.parser.ptltl.node.TDot;
import arcade.parser.ptltl.node.TDots;
import arcade.parser.ptltl.node.TEndOp;
import arcade.parser.ptltl.node.TEq;
import arcade.parser.ptltl.node.TEqv;
import arcade.parser.ptltl.node.TEventually;
import arcade.parser.ptltl.node.TFalse;
import arcade.parser.ptltl.node.TGeq;
import arcade.parser.ptltl.node.TGt;
import arcade.parser.ptltl.node.TIdentifier;
import arcade.parser.ptltl.node.TImpl;
import arcade.parser.ptltl.node.TInteger;
import arcade.parser.ptltl.node.TLeftBracket;
import arcade.parser.ptltl.node.TLeftParen;
import arcade.parser.ptltl.node.TLeq;
import arcade.parser.ptltl.node.TLt;
import arcade.parser.ptltl.node.TMod;
import arcade.parser.ptltl.node.TMul;
import arcade.parser.ptltl.node.TNeq;
import arcade.parser.ptltl.node.TNot;
import arcade.parser.ptltl.node.TOr;
import arcade.parser.ptltl.node.TPow;
import arcade.parser.ptltl.node.TPreviously;
import arcade.parser.ptltl.node.TRightBracket;
import arcade.parser.ptltl.node.TRightParen;
import arcade.parser.ptltl.node.TSince;
import arcade.parser.ptltl.node.TStartOp;
import arcade.parser.ptltl.node.TSub;
import arcade.parser.ptltl.node.TTrue;
import arcade.parser.ptltl.node.TWeakSince;
import arcade.parser.ptltl.node.TXor;

class TokenIndex extends AnalysisAdapter
{
	/**
	 * Result of the most recent case call. It is never reset between calls, so a caller must apply
	 * the visitor to a token before reading it, or it gets the previous token's number.
	 */
	int index;
	public void caseTTrue(TTrue node)
	{
		index = 0;
	}

	public void caseTFalse(TFalse node)
	{
		index = 1;
	}

	/**
	 * The temporal operators and the start and end operator markers take 2 through 8, just after
	 * the two boolean constants.
	 */
	public void caseTPreviously(TPreviously node)
	{
		index = 2;
	}

	public void caseTEventually(TEventually node)
	{
		index = 3;
	}

	public void caseTAlways(TAlways node)
	{
		index = 4;
	}

	public void caseTSince(TSince node)
	{
		index = 5;
	}

	public void caseTWeakSince(TWeakSince node)
	{
		index = 6;
	}

	public void caseTStartOp(TStartOp node)
	{
		index = 7;
	}

	public void caseTEndOp(TEndOp node)
	{
		index = 8;
	}

	/**
	 * The arithmetic operators take 9 through 14, in the order add, sub, mul, div, mod, pow.
	 */
	public void caseTAdd(TAdd node)
	{
		index = 9;
	}

	public void caseTSub(TSub node)
	{
		index = 10;
	}

	public void caseTMul(TMul node)
	{
		index = 11;
	}

	public void caseTDiv(TDiv node)
	{
		index = 12;
	}

	public void caseTMod(TMod node)
	{
		index = 13;
	}

	public void caseTPow(TPow node)
	{
		index = 14;
	}

	/**
	 * The logical connectives take 15 through 20, with not at 18 between xor and implication.
	 */
	public void caseTAnd(TAnd node)
	{
		index = 15;
	}

	public void caseTOr(TOr node)
	{
		index = 16;
	}

	public void caseTXor(TXor node)
	{
		index = 17;
	}

	public void caseTNot(TNot node)
	{
		index = 18;
	}

	public void caseTImpl(TImpl node)
	{
		index = 19;
	}

	public void caseTEqv(TEqv node)
	{
		index = 20;
	}

	/**
	 * The comparison operators take 21 through 26; for example, TLeq yields 24.
	 */
	public void caseTEq(TEq node)
	{
		index = 21;
	}

	public void caseTNeq(TNeq node)
	{
		index = 22;
	}

	public void caseTLt(TLt node)
	{
		index = 23;
	}

	public void caseTLeq(TLeq node)
	{
		index = 24;
	}

	public void caseTGt(TGt node)
	{
		index = 25;
	}

	public void caseTGeq(TGeq node)
	{
		index = 26;
	}

	/**
	 * Brackets and punctuation take 27 through 34, with dots (31) kept distinct from a single dot
	 * (32).
	 */
	public void caseTLeftParen(TLeftParen node)
	{
		index = 27;
	}

	public void caseTRightParen(TRightParen node)
	{
		index = 28;
	}

	public void caseTLeftBracket(TLeftBracket node)
	{
		index = 29;
	}

	public void caseTRightBracket(TRightBracket node)
	{
		index = 30;
	}

	public void caseTDots(TDots node)
	{
		index = 31;
	}

	public void caseTDot(TDot node)
	{
		index = 32;
	}

	public void caseTComma(TComma node)
	{
		index = 33;
	}

	public void caseTColon(TColon node)
	{
		index = 34;
	}

	/**
	 * Identifiers and integer literals get one index per token class, whatever their text.
	 */
	public void caseTIdentifier(TIdentifier node)
	{
		index = 35;
	}

	public void caseTInteger(TInteger node)
	{
		index = 36;
	}

	/**
	 * EOF takes the highest index, 37.
	 */
	public void caseEOF(EOF node)
	{
		index = 37;
	}

}
