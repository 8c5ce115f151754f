/*
 * Holds an int counter behind the instance lock. Increment and decrement wrap around between min
 * and max.
 */
package tmax.webt.util;

public class SynchronizedInt {
	private int value;

	private final int min;
	private final int max;

	public SynchronizedInt(int value) {
		this.value = value;
		min = 0x0;
		max = 0x7ffffff;
	}

	public SynchronizedInt(int value, int min, int max) {
		this.value = value;
		this.min = min;
		this.max = max;
	}

	public synchronized int get() {
		return value;
	}

	public synchronized void set(int p) {
		value = p;
	}

	public synchronized int increment() {
		// Overflow
		if(value >= max){
			value = min;
			return min;
		}
			
			
		value = value + 1;
		return value;
	}

	public synchronized int decrement() {
		//Underflow
		if(value <= min){
			value = max;
			return max;
		}
		
		value = value - 1;
		return value;
	}
}
