/*
 * Names LUN connections with the inherited identifier_timestamp_count scheme. It accepts only LUN
 * components.
 */
package com.soltevo.snapfile.connect.mapping;

import com.soltevo.snapfile.model.LUN;
import com.soltevo.snapfile.model.StorageComponent;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component @Scope("operation")
class LUNNameGenerator extends AbstractDateNameGenerator<LUN> {

  @Override
  public boolean canGenerateName(StorageComponent sourceComponent) {
    return sourceComponent instanceof LUN;
  }

}
