package arcade.simulator.plc.s7;

import arcade.simulator.plc.PlcElementaryType;
import arcade.simulator.plc.abstractiondomain.AbstractOperation;
import arcade.simulator.plc.abstractiondomain.AbstractValue;

/**
 * Simulated accumulator: a bit pattern (accu_word) plus the type it is currently read as. get and
 * set convert between BYTE, WORD, DWORD, INT and DINT. A narrower write into a 32-bit accumulator
 * keeps the bits above it.
 */
public class PlcS7Accumulator {

	/**
	 * this is the accumulator's inner state
	 */
	public AbstractValue accu_word;
	
	/**
	 * this tells how to interpret the accus bitpattern in Siemens convention
	 */
	public PlcElementaryType current_type;

	/**
	 * Utility Field: Saves from recalculating the accu's used bits if a number of bits are cast to a smaller (or equal) size of bits.
	 */
	public int used_bits;

    private AbstractValue abstractionDomain;
	
	/**
	 * Creates a new Accumulator with all bits set to 0, interpreted as a BYTE in Siemens Convention
	 */
	public PlcS7Accumulator(AbstractValue abstractionDomain){
	    this.abstractionDomain = abstractionDomain;
	    accu_word = abstractionDomain.fromLong(0);
	    current_type = PlcElementaryType.BYTE;
	}

   /**
    * Same type returns v as is. Widening with equal signedness also returns v, because the value
    * already holds the extended number. Anything else is restricted to the target's size and
    * signedness. Equal sizes with different signs count as that case, e.g. INT to WORD calls
    * restrict(false, 16).
    */
   private static AbstractValue cast(AbstractValue v, PlcElementaryType from, PlcElementaryType to) {
        if (from == to) {
            return v;
        }
        int bzFrom = from.getBitSize();
        int bzTo = to.getBitSize();

        boolean signedFrom = from.isSigned();
        boolean signedTo = to.isSigned();
        if (bzFrom <= bzTo && (signedFrom == signedTo)) {
            // widening: 00100011 -> 00000000 00100011
            //    or
            // widening: 11100011 -> 11111111 11100011
            return v;
        } else {
        // narrowing: 00100011 01011011 -> 01011011
            return v.restrict(signedTo, bzTo);
        }
    }
	
	/**
	 * The copy holds the same accu_word reference and this accumulator's current_type.
	 */
	public PlcS7Accumulator copy(){
		PlcS7Accumulator acc = new PlcS7Accumulator(abstractionDomain);
		acc.accu_word = this.accu_word;
		acc.current_type = this.current_type;
		return acc;
	}
	
	/**
	 * Reads the word as the given type. The raw word is returned when the current type already
	 * fits, e.g. BYTE read as WORD or DWORD, or INT read as DINT. Otherwise it is cast.
	 */
	public AbstractValue get(PlcElementaryType type){
	    
		switch (type){
		case INT:
			/**
			 * 32 Bit -> 16 Bit cuts exactly the lower 16 Bits.
			 */
			
			if(this.current_type == PlcElementaryType.INT){
				return this.accu_word;
			}
			else return PlcS7Accumulator.cast(this.accu_word, this.current_type, PlcElementaryType.INT);
		case DINT:
			/**
			 * 16 Bit -> 32 Bit sign extension.
			 */
			if(this.current_type == PlcElementaryType.DINT || this.current_type == PlcElementaryType.INT){
				return this.accu_word;
			}
			else return PlcS7Accumulator.cast(this.accu_word, this.current_type, PlcElementaryType.DINT);
		case BYTE:
			if(current_type == PlcElementaryType.BYTE){
				return accu_word;
			}
			else return PlcS7Accumulator.cast(this.accu_word, this.current_type, PlcElementaryType.BYTE);
		case WORD:
			/**
			 * 32 Bit -> 16 Bit cuts exactly the lower 16 Bits.
			 */
			if(current_type == PlcElementaryType.WORD || current_type == PlcElementaryType.BYTE){
				return this.accu_word;
			}
			else return cast(this.accu_word, this.current_type, PlcElementaryType.WORD);
		case DWORD:
			if(current_type == PlcElementaryType.DWORD || current_type == PlcElementaryType.WORD || current_type == PlcElementaryType.BYTE){
				return accu_word;
			}
			else return PlcS7Accumulator.cast(this.accu_word, this.current_type, PlcElementaryType.DWORD);
		default:
			// Only the five types above are handled. Others return null when assertions are off.
			assert(false);
			return null;
		}
	}
	
	/**
	 * DINT and DWORD replace the whole word and its type. WORD or INT on an accumulator of 16 bits
	 * or less replaces the word and retypes it. On any other type only the low 16 bits change and
	 * current_type stays. BYTE on a non-BYTE accumulator changes only the low 8 bits.
	 */
	public void set(AbstractValue toset,PlcElementaryType type){
		switch (type){
		/**
		 * Hey lookee, these 3 CONVERSION Operations are the only ones that are Lossless withs regard to the interpretation of the ACCU-Bit-Pattern.
		 * Remember: same bit-pattern, different interpretation achieves the same result!
		 */
		case INT:

			if(this.current_type == PlcElementaryType.INT || this.current_type == PlcElementaryType.WORD || this.current_type == PlcElementaryType.BYTE){
				/**
				 * if we are smaller (or equal in size) to the desired bitsize already, just plop in the new value.
				 */
				this.accu_word = toset;
				this.current_type = PlcElementaryType.INT;
			}
			else{ // this.ACCU is Currently DWORD or DINT
				// The INT bits are taken as a WORD and go through the WORD path, so the upper 16
				// bits and the current type are kept.
				toset = PlcS7Accumulator.cast(toset, PlcElementaryType.INT,PlcElementaryType.WORD);
				this.set(toset,PlcElementaryType.WORD);
			}
			break;
		case DINT:
			this.accu_word = toset;
			this.current_type = PlcElementaryType.DINT;
			break;
		case BYTE:
			if(this.current_type == PlcElementaryType.BYTE){
                this.accu_word = toset;
			}
			else this.changeLowLowByte(toset);
			break;
		case WORD:
			if(this.current_type == PlcElementaryType.INT || this.current_type == PlcElementaryType.WORD  || this.current_type == PlcElementaryType.BYTE){
				/**
				 * If we are already smaller or equal to the desired bitsize, we just set this value.
				 */
				this.accu_word = toset;
				this.current_type = PlcElementaryType.WORD;
			}
			else {
				this.changeLowWord(toset);
			}
			break;
		case DWORD:
			this.accu_word = toset;
			this.current_type = PlcElementaryType.DWORD;
			break;
		default: assert(false);
		}
	}

	/**
	 * Changes the lower (Siemens) 16 Bits of the accumulator's value.
	 * @param low
	 */
	private void changeLowWord(AbstractValue low){

	    AbstractValue tmp = cast(accu_word, current_type, PlcElementaryType.DWORD);
	    
	    // Clears the low 16 bits, then ORs in low, e.g. 0x12345678 with 0xAB gives 0x123400AB. low
	    // must have no bits above bit 15, or they merge into the high word.
	    tmp = accu_word.binary_operation(AbstractOperation.OP2.AND, abstractionDomain.fromLong(0xFFFF0000));

	    tmp = tmp.binary_operation(AbstractOperation.OP2.OR, low);
		
	    this.accu_word  = tmp;
	}

	   /**
     * Changes the lowest (Siemens) 8 Bits of the accumulator's value.
     * @param low_low
     */
    private void changeLowLowByte(AbstractValue low_low){

        AbstractValue tmp = cast(accu_word, current_type, PlcElementaryType.DWORD);
        
        // Clears the low 8 bits, then ORs in low_low. low_low must have no bits above bit 7, or
        // they merge into the upper bytes.
        tmp = accu_word.binary_operation(AbstractOperation.OP2.AND, abstractionDomain.fromLong(0xFFFFFF00));

        tmp = tmp.binary_operation(AbstractOperation.OP2.OR, low_low);
        
        this.accu_word  = tmp;
    }

	
	public String toString(){
		return "ACCU("+accu_word+", "+current_type+")";
	}

	public boolean checkIntegrity() {
		return true;
	}

}
