/**
 * Tracks a signed position and its profit and loss: updateA marks the position to the bid change
 * when long and to the ask change otherwise, and updateB books each fill against the current
 * quote.
 */
public class PLTracker {
	public double pl;
	public int position;
	private double[] bid = new double[2];
	private double[] ask = new double[2];
	
	public PLTracker(double bid, double ask) {
		pl = 0.0;
		position = 0;
		this.bid[0] = bid;
		this.bid[1] = bid;
		this.ask[0] = ask;
		this.ask[1] = ask;
	}
	
	public void updateA(double newBid, double newAsk) {
		bid[0] = bid[1];
		bid[1] = newBid;
		double dbid = bid[1] - bid[0];
		ask[0] = ask[1];
		ask[1] = newAsk;
		double dask = ask[1] - ask[0];
		
		if (position > 0) {
			pl = pl + position * dbid;
		} else {
			pl = pl + position * dask;
		}
	}
	
	public void updateB(int aVolume, double aFillPrice) {
		int volume;
		// An opposing fill counts only the part that flips the position: position 5 and fill -8
		// give -3, and a partial close gives 0.
		if(aVolume * position < 0) {
			if((aVolume + position) * position > 0)
				volume = 0;
			else
				volume = aVolume + position;
		} else {
			volume = aVolume;
		}
		
		position = position + aVolume;
		if (aVolume < 0) {
			pl = pl + volume * (ask[1] - aFillPrice);
		} else {
			pl = pl + volume * (bid[1] - aFillPrice);
		}
	}
}
