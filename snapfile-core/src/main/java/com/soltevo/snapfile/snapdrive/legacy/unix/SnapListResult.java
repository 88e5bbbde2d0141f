package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.snapfile.model.CloneState;
import com.soltevo.snapfile.model.FoundSnapshot;
import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.Volume;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Wrapper around snap list result.
 */
class SnapListResult {
	private List<FoundSnapshot> snapshots = new LinkedList<FoundSnapshot>();
	
	
	/**
	 * Only lines after the dashes row are parsed; the row itself is not, because the flag is set
	 * after the check. Lines mentioning non-snapdrive snapshots or holding fewer than five tokens
	 * are skipped.
	 */
	SnapListResult(SnapDriveResult snapDriveResult) {
		/*
		 * The results are parsed in order to get fields from the
		 * resulting lines.
		 */
		
		// we want to ignore output before the row of dashes
		boolean parseLine = false;
		for (String line : snapDriveResult.getRawShellResult().getAllOut()) {
			if (parseLine) {		    			
				if (!line.contains("non-snapdrive snapshot") && new StringTokenizer(line).countTokens() >= 5) {
					snapshots.add(parseSnapListEntry(line));
				}
			}
			if (line.startsWith("--------------------------------------------")) {
				parseLine = true;
			}
		}
	}
	
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="DLS", justification="host,month,day,time are not needed")
	private FoundSnapshot parseSnapListEntry(String line) {
   		String cLine = line;
   		StringTokenizer st = new StringTokenizer(cLine);
   		String longName = st.nextToken().trim();			
   		String host = st.nextToken().trim();	
   		String month = st.nextToken().trim();
   		String day = st.nextToken().trim();
   		String time = st.nextToken().trim();
   		
   		
   		// The long name is storage system, volume and snapshot joined by colons, e.g.
   		// "f1:/vol/v1:s1" gives volume "f1:/vol/v1" and snapshot "s1".
   		String[] split = longName.split(":");
   		String snapname = split[2];
   		String volPath = split[0] + ":" + split[1];
   		FoundSnapshot snapshot = new FoundSnapshot(snapname, new Volume(volPath, CloneState.UNKNOWN), new HashSet<File>(), new HashSet<LUN>());
   		// Remaining tokens starting with "/" are mount points, other tokens with a colon are LUNs,
   		// and anything else is ignored.
   		while (st.hasMoreTokens()) {
   			String snapped = st.nextToken().trim();						
   			if (snapped.startsWith("/")) {
   				snapshot.addMountpoint(new File(snapped));
   			} else {
	   			if (snapped.contains(":")) {
	   				snapshot.addLUN(new LUN(snapped, CloneState.UNKNOWN));
	   			}
   			}
   		}	   		
   		   		
   		return snapshot;
    }

	public List<FoundSnapshot> getSnapshots() {
		return snapshots;
	}
}
