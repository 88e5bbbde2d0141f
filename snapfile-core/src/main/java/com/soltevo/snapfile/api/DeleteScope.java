/*
 * Names the scope of a delete and maps each constant, fixed at construction, to the WhatToDelete
 * value of the SnapDrive dataset interface.
 */
package com.soltevo.snapfile.api;

import com.soltevo.snapdrive.dataset.v_1.WhatToDelete;

public enum DeleteScope {

	ALL(WhatToDelete.DELETE_ALL),

	PRIMARY(WhatToDelete.DELETE_ALL_LOCAL), SECONDARY(WhatToDelete.DELETE_ALL_REMOTE);

	private final WhatToDelete wsdlValue;

	DeleteScope(WhatToDelete wsdlValue) {
		this.wsdlValue = wsdlValue;
	}

	public WhatToDelete getWsdlValue() {
		return wsdlValue;
	}
}
