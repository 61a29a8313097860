/*
 * Orders topics newest first by creatTime; equal times compare as 0.
 */
package me.ixvera.masks.data;

import java.util.Comparator;

public class TopicComparator  implements Comparator<Topic>{

	@Override
	public int compare(Topic arg0, Topic arg1) {
		if(arg0.creatTime>arg1.creatTime){
			return -1;
		}else if(arg0.creatTime<arg1.creatTime){
			return 1;
		}
		return 0;
	}
	

}
