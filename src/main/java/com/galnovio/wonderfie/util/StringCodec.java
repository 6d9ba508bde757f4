/*
 * Pads strings and encodes text to and from a key-dependent form that uses two symbols per
 * character. toCodeArray turns the key into one int per key character. encode XORs each text
 * character with these ints, swaps neighbouring positions, rotates the 8-bit result, and writes it
 * as two symbols from a 32-symbol alphabet of 0-5 and a-z, upper-cased. decode applies the same
 * steps in reverse with the same key, using pad to rebuild 8-digit binary strings.
 */
package com.galnovio.wonderfie.util;

import java.util.HashMap;

public class StringCodec {
	/**
	 * The only padType values pad acts on; any other value returns the input unchanged.
	 */
	private static int PAD_LEFT=0, PAD_RIGHT=1;
	//补齐
	public static String pad(String input, int lengthLimit, String fillerChar, int padType) {
         // Returns the input as-is when it already reaches lengthLimit; otherwise whole copies of
         // fillerChar are added until the remaining gap is shorter than the filler, then a partial
         // piece. fillerChar must be non-empty for the loop to reach the limit.
         StringBuffer strBuf = new StringBuffer(input);  
         int inputLen = strBuf.length();  
         int fillLen = fillerChar.length();  
   
         if (inputLen >= lengthLimit){
             return strBuf.toString();  
         }
   
         /* PAD_LEFT */
         if (padType == PAD_LEFT) {  
             while(true){  
                 int q = lengthLimit - inputLen;  
                 if (q >= fillLen) {  
                     strBuf = strBuf.insert(0, fillerChar);  
                     inputLen = inputLen + fillLen;  
                 }else{  
                     // The last q filler characters go in front, e.g. pad("x", 4, "ab", PAD_LEFT)
                     // inserts ab and then b, giving babx.
                     strBuf = strBuf.insert(0, fillerChar.substring(fillLen-q));  
                     inputLen = inputLen + q;  
                 }  
                 if (inputLen >= lengthLimit){  
                     break;  
                 }  
             }  
         }  
   
         /* PAD_RIGHT */  
         if (padType == PAD_RIGHT) {  
             while(true){  
                 int q = lengthLimit - inputLen;  
                 if (q >= fillLen) {  
                     strBuf.append(fillerChar);  
                     inputLen = inputLen + fillLen;  
                 }else{  
                     // The first q filler characters finish the right side, e.g. pad("x", 4, "ab",
                     // PAD_RIGHT) gives xaba.
                     strBuf.append(fillerChar.substring(0,q));
                     inputLen = inputLen + q;  
                 }  
                 if (inputLen >= lengthLimit){  
                     break;  
                 }
             }
         }
         return strBuf.toString();  
    }
	
	//加密
	public static String encode(String text, String key){  
		// code_map holds 32 symbols, with 0-5 at indices 0-5 and a-z at 6-31, so every 5-bit value
		// has a symbol.
		char[] code_map=new char[32];  
		Byte bt=0;
		int  i=0;
		for(bt='0'; bt<'6'; bt++){
			code_map[i++]=(char)bt.intValue();
		}
		for(bt='a'; bt<='z'; bt++){
			code_map[i++]=(char)bt.intValue();
		}
		
		// The key index cycles as i % s_length, so an empty key makes the modulo throw
		// ArithmeticException.
		final int s_length=key.length();
		int[] code=toCodeArray(key);
		int length=text.length();  
		int[] m_code=new int[length];
		String txt_to_bin="";  
		// First pass: each character is XORed with the key code of its own position and stored in
		// the neighbouring slot (0 and 1 swap, 2 and 3 swap, and so on); in an odd-length text the
		// last character stays in place.
		for(i=0;i<length;i++){
			int l=i%s_length;
			int j;
			if(i%2==0){
				j=(i==length-1?i:i+1);
			}else{
				j=i-1;
			}
			char c=text.charAt(i);
			m_code[j]=c^code[l];
			
		}
		for(i=0;i<length;i++){
			int l=i%s_length;
			// Second pass: XOR with the key code of the destination position, write the value as 8
			// binary digits and rotate them left by two, e.g. 11000001 becomes 00000111.
			String tmp=pad(Integer.toString(code[l]^m_code[i],2),8, "0", PAD_LEFT);
			tmp=tmp.substring(2,8)+tmp.substring(0,2);
			int op1=Integer.valueOf(tmp,2);
			// The value splits into high 3 bits op3 and low 5 bits op2; e.g. 163 gives op2 3 and
			// op3 5, emitted as code_map[5^3]=a then code_map[3]=3, which becomes A3 after
			// upper-casing.
			int op2=op1%32;
			int op3=(op1-op2)/32;
			txt_to_bin+=Character.toString(code_map[op3^op2])+Character.toString(code_map[op2]);
		}
		  
		return txt_to_bin.toUpperCase(); 
	}
	
	//string转ASCII码，并与其八进制数字的倒序数组异或
	public static int[] toCodeArray(String str){  
		int length=str.length();  
		int[] chr=new int[length];
		int[] str_list=new int[length];
		int[] chr_code=new int[length];
		int i;
		for(i=0;i<length;i++){
			chr[i]=(int)str.charAt(i);
			// length is decremented on each step, so str_list fills from the end and holds the
			// characters in reverse order; each entry is the character's octal digits read as a
			// decimal number, e.g. a (97) becomes 141.
			str_list[--length]=Integer.valueOf(Integer.toString(chr[i],8));
		}
		for(i=0;i<chr.length;i++){  
			// Each key character is XORed with its mirror's octal-as-decimal value; for the key ab
			// this is 97^142 and 98^141, both 239.
			chr_code[i]=chr[i]^str_list[i];  
		}  
  
		return chr_code;  
	}  
	//解密
	public static String decode(String text, String key){
		Byte bt=0;
		int  i=0;
		HashMap<Character, Integer> map=new HashMap<Character, Integer>();
		for(bt='0',i=0; bt<'6'; bt++,i++){
			// map is the inverse of encode's code_map, from symbol to index 0-31; a character
			// outside it makes map.get return null, and unboxing that null throws
			// NullPointerException.
			map.put((char)bt.intValue(), new Integer(i));
		}
		for(bt='a'; bt<='z'; bt++,i++){
			map.put((char)bt.intValue(), new Integer(i));
		}
		
		// Lower-casing lets encode's upper-case output match the map; each pair of characters
		// decodes to one output character, and a trailing odd character is ignored.
		text=text.toLowerCase();
		int s_length=key.length();  
		int[] code=toCodeArray(key);  
		int length=text.length()/2;
		int[] m_code=new int[length];
		String txt_to_bin="";
		int j=0;
		for (i=0;i<length;i++){  
			// Rebuilds op1 as (first^second)*32 + second, which inverts encode's split, then
			// rotates the 8 binary digits right by two to undo encode's left rotation.
			String op1=pad(Integer.toString((map.get(new Character(text.charAt(i*2)))^map.get(new Character(text.charAt(i*2+1))))*32+map.get(new Character(text.charAt(i*2+1))),2), 8, "0", PAD_LEFT);  
			 j=Integer.valueOf(op1.substring(6,8)+op1.substring(0,6),2);
			int l=i%s_length;
			// Stores into the swapped slot after removing this position's key code, mirroring
			// encode's second pass.
			if(i%2==0){
				m_code[(i==length-1?i:i+1)]=j^code[l];
			}else{
				m_code[i-1]=j^code[l];
			}
		}
		for(i=0; i<length; i++){
			int l=i%s_length;
			
			// XOR with the key code of the final position removes the key applied in encode's
			// first pass, which restores the original character.
			txt_to_bin+=String.valueOf((char)(m_code[i]^code[l]));
		}
		return txt_to_bin;
	} 
}
