/*
 * Models the S7 status word as nine boolean operands over an abstract value domain, each
 * initialized to the domain's value for 0. Callers read and replace the bits directly as public
 * fields, and checkIntegrity confirms that each bit still has BOOL type. The nested StatusBitCheck
 * enum names status-bit conditions and parses them from text by exact name.
 */
package arcade.simulator.plc.s7;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.PlcOperand;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

public class PlcS7StatusWord {
	// bits of the status word
	public PlcOperand br;
	public PlcOperand cc1;
	public PlcOperand cc0;
	public PlcOperand ov;
	public PlcOperand os;
	public PlcOperand or;
	public PlcOperand sta;
	public PlcOperand rlo;
	public PlcOperand fc;
	private AbstractValue abstractionDomain;

	public enum StatusBitCheck {
		EQ_ZERO, NEQ_ZERO, GT_ZERO, LT_ZERO, GE_ZERO, LE_ZERO, OV, OS, UO, BR, UNKNOWN;
		
		/**
		 * Exact, case-sensitive match on constant names; any unmatched text yields UNKNOWN.
		 */
		public static final StatusBitCheck getStatusBitCheckFromString(String str) {
			for(StatusBitCheck sbc : StatusBitCheck.values()) {
				if(str.equals(sbc.toString())) {
					return sbc;
				}
			}
			
			// should not happen if str is well defined
			return UNKNOWN;
		}
	}

	/**
	 * Builds a fresh operand on every call, so no two bits share one zero object. It needs
	 * abstractionDomain to be set, which is why the constructor assigns that field before any call
	 * to zero().
	 */
	private PlcOperand zero() {
		return new PlcOperand.AbstractValueOp(abstractionDomain.fromLong(0L), PlcElementaryType.BOOL);
	}

	public PlcS7StatusWord(AbstractValue abstractionDomain) {
		this.abstractionDomain = abstractionDomain;

		br = zero();
		cc1 = zero();
		cc0 = zero();
		ov = zero();
		os = zero();
		or = zero();
		sta = zero();
		rlo = zero();
		fc = zero();
	}

	/**
	 * Returns false once any bit has been replaced by an operand of a non-BOOL type.
	 */
	public boolean checkIntegrity() {
		if (br.getElementaryType() == PlcElementaryType.BOOL
				&& cc1.getElementaryType() == PlcElementaryType.BOOL
				&& cc0.getElementaryType() == PlcElementaryType.BOOL
				&& ov.getElementaryType() == PlcElementaryType.BOOL
				&& os.getElementaryType() == PlcElementaryType.BOOL
				&& or.getElementaryType() == PlcElementaryType.BOOL
				&& sta.getElementaryType() == PlcElementaryType.BOOL
				&& rlo.getElementaryType() == PlcElementaryType.BOOL
				&& fc.getElementaryType() == PlcElementaryType.BOOL)
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		// Prints rlo first, followed by "|", and then the remaining bits comma-separated in field
		// order, e.g. STW(rlo=..|br=..,cc1=..,...,fc=..).
		return new StringBuilder("STW(").append("rlo=").append(rlo)
				.append("|").append("br=").append(br).append(",").append("cc1=")
				.append(cc1).append(",").append("cc0=").append(cc0)
				.append(",").append("ov=").append(ov).append(",").append("os=")
				.append(os).append(",").append("or=").append(or).append(",")
				.append("sta=").append(sta).append(",").append("fc=")
				.append(fc)
				.append(")").toString();
	}
}
