package r.apktool.util;

import java.util.Arrays;

public final class CharArrayOps
{
	// Compares the arrays after cutting [start, end) out of the longer one (out of b when lengths are equal).
	public static boolean equalsIgnoringRange(char[] a, char[] b, int start, int end){
		char[] acopy;
		char[] bcopy;
		if(a.length > b.length){
			acopy = removeRange(a.clone(), start, end);
			bcopy = b.clone();
		}else{
			acopy = a.clone();
			bcopy = removeRange(b.clone(), start, end);
		}
		return Arrays.equals(acopy, bcopy);
		
	}
	
	public static char[] reverse(char[] a){
		char[] reverse = new char[a.length];
		char hold;
		int x = 0;
		
		
		// Swaps from both ends toward the middle; stopping at length/2 still copies the middle of
		// odd lengths, e.g. length 5 runs i = 4, 3, 2.
		for(int i = reverse.length - 1; i >= reverse.length / 2; i--){
			hold = a[i];
			reverse[i] = a[x];
			reverse[x] = hold;
			x++;
		}
		
		return reverse;
	}

	// Returns a copy of the array without the elements in [start, end).
	public static char[] removeRange(char[] array, int start, int end){		
		// Removing [1, 3) from 6 elements leaves 4; end below start gives a negative size and
		// throws.
		char[] shortenedarray = new char[array.length - (end - start)];
		
		for(int i = 0; i < array.length; i++){
			if(i < start)
				shortenedarray[i] = array[i];
			else if(i < end);
			else
				shortenedarray[i - (end - start)] = array[i];
		}

		return shortenedarray;
	}
}
