package com.soltevo.snapfile.connect.mapping;

import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.api.connect.mapping.Mapping;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Responsible for mapping target names to source components.
 * 
 */
@Component
public class ConnectionNameMapper { // NO CHECKSTYLE DesignForExtension

  private static final NALogger logger = NALogger.getLogger(ConnectionNameMapper.class); // NO CHECKSTYLE
                                                                                         // ConstantName

  @Autowired
  private Set<NameGenerator> nameGenerators;

  void setNameGenerators(final Set<NameGenerator> nameGenerators) {
    this.nameGenerators = nameGenerators;
  }

  /**
   * Maps a storage component to a target name. If the user specified the mapping, then the user
   * specified name will be returned. Otherwise, a name will be generated and added to the mappings
   * for use should the same component be connected again.
   * 
   * @param mappings The bean that contains mapping information for source to target.
   * @param sourceComponent The storage component involved in the connection
   * @param snapshot The snapshot being connected from.
   * @return The name to use for the connection.
   */
  public String mapConnectionName(final ConnectMappings mappings,
      final StorageComponent sourceComponent, final Snapshot snapshot) {
    // A user mapping wins. A generated name is added to the mappings, so connecting the same
    // component from the same snapshot again returns the same name.
    Mapping mapping = getMapping(mappings, sourceComponent, snapshot);

    if (mapping == null) {
      String generatedName = generateName(mappings, sourceComponent, snapshot);
      logger.debug(MsgKey.CONNECTION_AUTO_GENERATED_NAME, sourceComponent.getType(),
          generatedName, sourceComponent.getAbsoluteIdentifier(), snapshot.getName());
      mapping = addMapping(mappings, sourceComponent, snapshot, generatedName);
    }

    return mapping.getDestination();
  }

  /**
   * A null or empty prefix falls back to the default; the result is prefix_date with the date
   * taken in GMT.
   */
  public String generateFlexClonePrefix(final ConnectMappings mappings) {
    String userDefinedPrefix = mappings.getFlexClonePrefix();
    String flexClonePrefix =
        StringUtils.isEmpty(userDefinedPrefix) ? "SnapManager" : userDefinedPrefix;

    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSS");
    final String date = formatter.format(getTime()).replaceAll("[\\+\\:\\/\\-]", "");
    return flexClonePrefix + "_" + date;
  }

  /**
   * Package-private and separate, so the time used by generateFlexClonePrefix can be overridden
   * within the package.
   */
  Date getTime() {
    return Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
  }

  private Mapping getMapping(final ConnectMappings mappings,
      final StorageComponent sourceComponent, final Snapshot snapshot) {
    // The first mapping matching both the source and the snapshot wins; the source is trimmed
    // before matching.
    for (Mapping mapping : mappings.getMapping()) {
      String source = mapping.getSource();
      if (sourceComponent.isIdentifiedBy(source.trim())) {
        // Check if the mapping snapshot is specified
        if (mapping.getSnapshot() == null) {
          logger.internal(
              "Assigning snapshot %s to user-defined mapping for source component %s", snapshot
                  .getName(), source);

          // A mapping without a snapshot is claimed by the first snapshot that uses it, changing
          // the caller's mappings. After that it no longer matches other snapshots.
          mapping.setSnapshot(snapshot.getName());
          return mapping;
        } else if (mapping.getSnapshot().trim().equals(snapshot.getName())) {
          // Snapshot name in user-defined mapping matches
          return mapping;
        }
      }
    }
    return null;
  }

  private Mapping addMapping(final ConnectMappings mappings, final StorageComponent sourceComponent,
      final Snapshot snapshot, final String connectionName) {
    Mapping mapping = new Mapping();
    mapping.setSource(sourceComponent.getAbsoluteIdentifier());
    mapping.setSnapshot(snapshot.getName());
    mapping.setDestination(connectionName);

    mappings.getMapping().add(mapping);

    return mapping;
  }

  private String generateName(final ConnectMappings mappings,
      final StorageComponent sourceComponent, final Snapshot snapshot) {

    // Set iteration order decides which generator is used when more than one accepts the
    // component.
    for (NameGenerator generator : nameGenerators) {
      if (generator.canGenerateName(sourceComponent)) {
        return generator.generateConnectedName(mappings, sourceComponent, snapshot);
      }
    }
    // When no generator accepts the component, this throws, using the logged message as the
    // exception text.
    throw new NameGenerationException(sourceComponent, logger.debug(
        MsgKey.CONNECTION_UNABLE_TO_GENERATE_NAME, sourceComponent.getAbsoluteIdentifier()));
  }

}
