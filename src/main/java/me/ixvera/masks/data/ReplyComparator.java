/*
 * Orders replies newest first by createAt; equal times compare as 0.
 */
package me.ixvera.masks.data;

import java.util.Comparator;

public class ReplyComparator  implements Comparator<Reply>{

	@Override
	public int compare(Reply arg0, Reply arg1) {
		if(arg0.createAt>arg1.createAt){
			return -1;
		}else if(arg0.createAt<arg1.createAt){
			return 1;
		}
		return 0;

	}


}
