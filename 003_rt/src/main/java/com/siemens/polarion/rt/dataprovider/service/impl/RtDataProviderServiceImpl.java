/*
 * Stores and queries the data produced by parsing repository files: source-file rows, the links
 * parsed from them, the last processed revision per project, repository and branch, and
 * per-project configuration entities, each through its own repository. Parse results arrive
 * through saveParseResult, which replaces one parser's links for a file and creates or removes the
 * file row as needed. listLinks reads links back, converts them to RtLinkData and enriches them
 * from the stored configuration and the in-memory configuration model. Every delete that touches
 * both tables removes links before the source files they belong to, and three writes silently do
 * nothing when canSave finds the entity manager closed.
 */
package com.siemens.polarion.rt.dataprovider.service.impl;

import com.polarion.core.util.ObjectUtils;
import com.polarion.subterra.base.location.ILocation;
import com.siemens.polarion.rt.collectors.api.RtRepositoryCollectionConfiguration;
import com.siemens.polarion.rt.collectors.api.model.RtFileProperties;
import com.siemens.polarion.rt.communication.connection.links.RtLinkData;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationModel;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationProvider;
import com.siemens.polarion.rt.dataprovider.config.impl.parsers.RtParserConfiguration;
import com.siemens.polarion.rt.dataprovider.model.RtCollectionRunEntity;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;
import com.siemens.polarion.rt.dataprovider.model.RtLinkEntity;
import com.siemens.polarion.rt.dataprovider.model.RtSourceFileEntity;
import com.siemens.polarion.rt.dataprovider.repository.RtCollectionRunRepository;
import com.siemens.polarion.rt.dataprovider.repository.RtConfigurationRepository;
import com.siemens.polarion.rt.dataprovider.repository.RtLinkRepository;
import com.siemens.polarion.rt.dataprovider.repository.RtSourceFileRepository;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;
import com.siemens.polarion.rt.parsers.RtParseResult;
import com.siemens.polarion.rt.parsers.RtParserProvider;
import com.siemens.polarion.rt.parsers.api.RtParserDescriptor;
import com.siemens.polarion.rt.parsers.api.model.RtElement;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.api.model.RtObjectType;
import com.siemens.polarion.rt.utils.RtFactoryUtils;
import com.siemens.polarion.rt.utils.RtSourceFileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RtDataProviderServiceImpl implements RtDataProviderService {
    public static final Logger log = Logger.getLogger(RtDataProviderServiceImpl.class);

    private RtLinkRepository linkRepository;
    private RtSourceFileRepository sourceFileRepository;
    private RtCollectionRunRepository collectionRunRepository;
    private RtConfigurationRepository configurationRepository;
    private RtConfigurationModel configurationModel;
    private RtParserProvider parserProvider;

    /**
     * Used both for the open check in canSave and for the flushes that separate deletes from
     * inserts in the configuration updates.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    public void setLinkRepository(@NotNull RtLinkRepository linkRepository) {
        this.linkRepository = linkRepository;
    }

    @Autowired
    public void setSourceFileRepository(@NotNull RtSourceFileRepository sourceFileRepository) {
        this.sourceFileRepository = sourceFileRepository;
    }

    @Autowired
    public void setCollectionRunRepository(@NotNull RtCollectionRunRepository collectionRunRepository) {
        this.collectionRunRepository = collectionRunRepository;
    }

    @Autowired
    public void setConfigurationRepository(@NotNull RtConfigurationRepository configurationRepository) {
        this.configurationRepository = configurationRepository;
    }

    @Autowired
    public void setConfigurationModel(@NotNull RtConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }

    @Autowired
    public void setParserProvider(@NotNull RtParserProvider parserProvider) {
        this.parserProvider = parserProvider;
    }

    @Override
    @Transactional(readOnly = true)
    @Nullable
    public String getLastProcessedRevision(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branchId) {
        RtCollectionRunEntity run = collectionRunRepository.findByProjectIdAndRepositoryIdAndBranch(projectId, repositoryId, branchId);
        // Null means no collection run has been recorded yet for this project, repository and
        // branch triple.
        return run == null ? null : run.getLastProcessedRevision();
    }

    @Override
    public void saveLastProcessedRevision(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branchId, @NotNull String revision) {
        // Upsert keyed on project, repository and branch: the existing run row is reused if found,
        // otherwise a new one is created, so repeated calls keep one row per triple; nothing
        // happens at all when the entity manager is closed.
        if (canSave()) {
            RtCollectionRunEntity run = collectionRunRepository.findByProjectIdAndRepositoryIdAndBranch(projectId, repositoryId, branchId);
            if (run == null) {
                run = new RtCollectionRunEntity(projectId, repositoryId, branchId);
            }
            run.setLastProcessedRevision(revision);
            collectionRunRepository.save(run);
        }
    }

    @Override
    public void deleteLastProcessedRevisionsByProject(@NotNull String projectId) {
        collectionRunRepository.deleteByProjectId(projectId);
    }

    @Override
    public void deleteRepositoryLastProcessedRevisions(@NotNull String projectId, @NotNull String repositoryId) {
        collectionRunRepository.deleteByProjectIdAndRepositoryId(projectId, repositoryId);
    }

    @Override
    public void deleteBranchLastProcessedRevisions(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branchId) {
        // Only this branch-level delete is guarded by canSave; the project and repository deletes
        // above run unconditionally.
        if (canSave()) {
            collectionRunRepository.deleteByProjectIdAndRepositoryIdAndBranch(projectId, repositoryId, branchId);
        }
    }

    @Override
    @Transactional(readOnly = true)
    @NotNull
    public List<RtLinkData> listLinks(@NotNull RtObjectType objectType, @NotNull String objectId) {
        // The ordering by repository id, path, file name, parser id and link id keeps links from
        // the same file together and gives a stable order across calls.
        List<RtLinkData> results = linkRepository.findByObjectTypeAndObjectIdOrderBySourceFileRepositoryIdAscSourceFilePathAscSourceFileNameAscParserIdAscIdAsc(objectType, objectId)
                .stream()
                .map(link -> convertLinksEntityToData(link))
                .collect(Collectors.toList());
        // Metadata is added after conversion because it needs the ownerProjectId and generated ids
        // that the conversion fills in.
        addMetadataInformation(results);
        return results;
    }

    private void addMetadataInformation(@NotNull List<RtLinkData> links) {
        // Position labels are set only when a parser configuration is found for the link;
        // usePositionAsUrlParameter is set for every link, falling back to true when none is
        // found.
        links.forEach(data -> {
            RtParserConfiguration configuredParser = getRtConfigurationParser(data);
            if (configuredParser != null) {
                data.linkPositionLabel = getPositionLabel(configuredParser, data.linkPosition);
                data.elementPositionLabel = getPositionLabel(configuredParser, data.elementPosition);
            }
            data.usePositionAsUrlParameter = isPositionForURL(configuredParser);
        });
    }

    @Nullable
    private RtParserConfiguration getRtConfigurationParser(@NotNull RtLinkData link) {
        // The stored configuration entity for the link's owner project is read and turned into a
        // configuration provider for each link separately; the parser is looked up by the
        // generated repository and parser ids, not the display ids.
        RtConfigurationEntity configuration = getConfiguration(link.ownerProjectId);
        RtConfigurationProvider rtConf = configuration != null ? RtFactoryUtils.createRtConfiguration(configuration.getConfiguration()) : null;
        return rtConf != null ? rtConf.parsersProvider().parserFor(link.generatedRepositoryId, link.generatedParserId) : null;
    }

    @Nullable
    private String getPositionLabel(@NotNull RtParserConfiguration configuredParser, @NotNull String position) {
        // Yields null when the parser provider has no descriptor for this configuration.
        RtParserDescriptor info = parserProvider.getParserDescriptor(configuredParser);
        return info != null ? info.positionMessage(position) : null;
    }

    /**
     * True when there is no configured parser or no descriptor for it; otherwise it reflects
     * whether the parser reports positions as text-file line numbers.
     */
    public boolean isPositionForURL(@Nullable RtParserConfiguration configuredParser) {
        if (configuredParser == null) {
            return true;
        } else {
            RtParserDescriptor info = parserProvider.getParserDescriptor(configuredParser);
            return info != null ? info.providesTextFileLineNumber() : true;
        }
    }

    @Override
    @Transactional(readOnly = true)
    @NotNull
    public List<RtLinkData> listLinks(@NotNull String projectId, @NotNull RtObjectType objectType, @NotNull String objectId) {
        // Same pipeline as the other listLinks, narrowed to links whose projectId matches.
        List<RtLinkData> results = linkRepository
                .findByObjectTypeAndObjectIdAndProjectIdOrderBySourceFileRepositoryIdAscSourceFilePathAscSourceFileNameAscParserIdAscIdAsc(
                        objectType, objectId, projectId).stream()
                .map(link -> convertLinksEntityToData(link)).collect(Collectors.toList());

        addMetadataInformation(results);
        return results;
    }

    @NotNull
    private RtLinkData convertLinksEntityToData(@NotNull RtLinkEntity linkEntity) {
        RtLinkData linkData = new RtLinkData();
        linkData.element = linkEntity.getElement();
        linkData.projectId = linkEntity.getProjectId();
        linkData.role = linkEntity.getRole();
        RtSourceFileEntity sourceFileEntity = ObjectUtils.notNull(linkEntity.getSourceFile());
        linkData.fileName = sourceFileEntity.getFileName();
        linkData.location = sourceFileEntity.getPath();
        // Positions are stored in RtLinkData as strings, which is the form getPositionLabel
        // receives later.
        linkData.elementPosition = String.valueOf(linkEntity.getElementPosition());
        linkData.linkPosition = String.valueOf(linkEntity.getLinkPosition());
        linkData.branch = sourceFileEntity.getBranch();
        linkData.message = linkEntity.getMessage();
        linkData.ownerProjectId = sourceFileEntity.getOwnerProjectId();
        linkData.objectRevision = linkEntity.getObjectRevision();

        // generatedRepositoryId always keeps the stored id, while repositoryId and category are
        // filled only when the current configuration model still knows this repository for the
        // owner project; otherwise they stay unset.
        linkData.generatedRepositoryId = sourceFileEntity.getRepositoryId();
        RtRepositoryCollectionConfiguration repo = configurationModel.getCurrentRepositoryConfigurationFor(sourceFileEntity.getOwnerProjectId(), sourceFileEntity.getRepositoryId());
        if (repo != null) {
            linkData.repositoryId = repo.connectionConfiguration().getId();
            linkData.category = repo.categoryName();
        }
        // Same split for parsers: generatedParserId is the stored id used later to find the parser
        // configuration, and parserId gets the configured originalId only if that parser is still
        // configured.
        linkData.generatedParserId = linkEntity.getParserId();

        RtParserConfiguration parser = configurationModel.getCurrentParserConfigurationFor(sourceFileEntity.getOwnerProjectId(), sourceFileEntity.getRepositoryId(), linkEntity.getParserId());
        if (parser != null) {
            linkData.parserId = parser.originalId();
        }

        return linkData;
    }

    @Override
    public void saveParseResult(@NotNull RtParseResult result) {
        // A closed entity manager turns the whole save into a no-op.
        if (!canSave()) {
            return;
        }
        boolean sourceFileHasElements = result.elements().size() > 0;
        RtFileProperties fileInfo = result.fileInfo();
        ILocation location = fileInfo.getLocation();
        // The file row is identified by owner project, repository, branch, parent path, name and
        // extension, all derived from the result's file properties.
        RtSourceFileEntity fileEntity = sourceFileRepository.findByOwnerProjectIdAndRepositoryIdAndBranchAndPathAndNameAndExtension(
            fileInfo.getProjectId(), fileInfo.getRepositoryId(), fileInfo.getBranch(),
            RtSourceFileUtils.getParentPath(location),
            RtSourceFileUtils.getName(location),
            RtSourceFileUtils.getExtension(location));

        if (fileEntity != null) {
            // Only this parser's links are removed, so a new result replaces its own earlier links
            // while links from other parsers on the same file survive.
            linkRepository.deleteBySourceFileAndParserId(fileEntity, result.parserId());
            // clean up if source file without links deleted
            if (!sourceFileHasElements && linkRepository.countBySourceFile(fileEntity) == 0) {
                sourceFileRepository.delete(fileEntity);
            }
        } else if (sourceFileHasElements) {
            fileEntity = sourceFileRepository.save(new RtSourceFileEntity(fileInfo));
        }

        if (sourceFileHasElements) {
            // When elements exist, fileEntity was either found above or just saved, so it is set
            // here.
            saveLinks(result, ObjectUtils.notNull(fileEntity));
        }
    }

    /**
     * Builds one link entity per element-link pair and saves them in a single saveAll; for
     * example, two elements with three and one links give four entities, and elements without
     * links add none.
     */
    private void saveLinks(@NotNull RtParseResult result, @NotNull RtSourceFileEntity fileEntity) {
        List<RtLinkEntity> links = new ArrayList<>();
        for (RtElement element : result.elements()) {
            for (RtLink link : element.getLinks()) {
                RtLinkEntity linkEntity = new RtLinkEntity(element, link);
                linkEntity.setParserId(result.parserId());
                linkEntity.setSourceFile(fileEntity);
                links.add(linkEntity);
            }
        }
        linkRepository.saveAll(links);
    }

    @Override
    public void updateConfigurations(@NotNull Map<String, RtConfigurationEntity> configurations) {
        // All listed projects are deleted first, including those whose value is null, which leaves
        // those projects with no stored configuration.
        configurationRepository.deleteByProjectIdIn(configurations.keySet());
        // The flush pushes the deletes to the database before the new rows are saved, so a
        // project's old and new configuration rows are not pending in the same flush.
        entityManager.flush();
        // Null values are filtered out because they stand for deletion only.
        configurationRepository.saveAll(configurations.values().stream().filter(conf -> conf != null).collect(Collectors.toList()));
    }

    @Override
    public void updateConfiguration(@NotNull String projectId, @Nullable RtConfigurationEntity configuration) {
        // A null configuration means delete only; the flush is needed just when a replacement row
        // follows.
        configurationRepository.deleteByProjectId(projectId);
        if (configuration == null) {
            return; // no need to save null entry
        }
        entityManager.flush();
        configurationRepository.save(configuration);
    }

    @Override
    public void deleteFolderRelatedLinks(@NotNull String projectId, @NotNull String repositoryId, @NotNull String path) {
        // Matches by owner project, repository and a path prefix; links go before the file rows
        // they refer to.
        linkRepository.deleteByOwnerProjectIdAndRepositoryIdAndPathStartingWith(projectId, repositoryId, path);
        sourceFileRepository.deleteByOwnerProjectIdAndRepositoryIdAndPathStartingWith(projectId, repositoryId, path);
    }

    @Override
    public void deleteSourceFilesByProject(@NotNull String projectId) {
        linkRepository.deleteBySourceFileOwnerProjectId(projectId);
        sourceFileRepository.deleteByOwnerProjectId(projectId);
    }

    @Override
    public void deleteBranchLocationRelatedLinks(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branchId,
            @NotNull ILocation location) {
        RtSourceFileEntity sourceFile = findSourceFile(projectId, repositoryId, branchId, location);
        // When the location resolves to a stored file, only that file and its links are removed.
        if (sourceFile != null) {
            linkRepository.deleteBySourceFile(sourceFile);
            sourceFileRepository.delete(sourceFile);
        } else {
            // Otherwise the location is treated as a folder, and links and files under its full
            // location path in that branch are removed.
            String path = location.getLocationPath();
            linkRepository.deleteByFolder(projectId, repositoryId, branchId, path);
            sourceFileRepository.deleteByFolder(projectId, repositoryId, branchId, path);
        }
    }

    @Nullable
    private RtSourceFileEntity findSourceFile(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branchId, @NotNull ILocation location) {
        String parentPath = RtSourceFileUtils.getParentPath(location);
        String fileName = RtSourceFileUtils.getName(location);
        // The extension uses the OrEmpty variant, so a location without an extension is still
        // looked up with a non-null value.
        String extension = RtSourceFileUtils.getExtensionOrEmpty(location);
        return sourceFileRepository.findByOwnerProjectIdAndRepositoryIdAndBranchAndPathAndNameAndExtension(
            projectId, repositoryId, branchId, parentPath, fileName, extension);
    }

	@Override
    public boolean fileExists(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branchId,
            @NotNull ILocation location) {
		// True exactly when findSourceFile returns a row for this project, repository, branch and
		// location.
		RtSourceFileEntity sourceFile = findSourceFile(projectId, repositoryId, branchId, location);
		if (sourceFile != null) {
            return true;
        }

		return false;
	}

    @Override
    public void deleteSourceFilesByRepository(@NotNull String projectId, @NotNull String repositoryId) {
        // Links are removed before the repository's source files.
        linkRepository.deleteBySourceFileOwnerProjectIdAndSourceFileRepositoryId(projectId, repositoryId);
        sourceFileRepository.deleteByOwnerProjectIdAndRepositoryId(projectId, repositoryId);
    }

    @Override
    public void deleteSourceFilesByBranch(@NotNull String projectId, @NotNull String repositoryId, @NotNull String branchId) {
        // Links are removed before the branch's source files.
        linkRepository.deleteBySourceFileOwnerProjectIdAndSourceFileRepositoryIdAndSourceFileBranch(projectId, repositoryId, branchId);
        sourceFileRepository.deleteByOwnerProjectIdAndRepositoryIdAndBranch(projectId, repositoryId, branchId);
    }

    @Override
    public void deleteLinksByParser(@NotNull String projectId, @NotNull String parserId) {
        // Only links are removed here; source files left without links keep their rows.
        linkRepository.deleteBySourceFileOwnerProjectIdAndParserId(projectId, parserId);
    }

    @Override
    @Transactional(readOnly = false)
    public void deleteLinksAndUnusedFilesByParserAndExtension(@NotNull String projectId, @NotNull String parserId, @NotNull String repositoryId, @NotNull String extension) {
        // Every file of the given extension in the repository is handled one by one: this parser's
        // links on it are deleted, then the file row goes only if no link from any parser remains;
        // a file with one link from another parser is kept.
        List<RtSourceFileEntity> files = sourceFileRepository.findByOwnerProjectIdAndRepositoryIdAndExtension(projectId, repositoryId, extension);
        files.forEach(file -> {
            // Rows without an id are skipped, since both the link delete and the file delete are
            // keyed on the id.
            if (file.getId() != null) {
                Long fileId = ObjectUtils.notNull(file.getId());
                linkRepository.deleteBySourceFileOwnerProjectIdAndParserIdAndSourceFileId(projectId, parserId, fileId);
                // Only emptiness matters; the list is read again after the delete so it reflects
                // the remaining links.
                List<RtLinkEntity> links = linkRepository.findBySourceFileId(fileId);
                if (links.isEmpty()) {
                    sourceFileRepository.deleteById(fileId);
                }
            }
        });
    }

    @Override
    @Nullable
    public RtConfigurationEntity getConfiguration(@NotNull String projectId) {
        // Null when no configuration is stored for the project.
        return configurationRepository.findByProjectId(projectId);
    }

    @Override
    @NotNull
    public List<RtConfigurationEntity> getConfigurations(@NotNull List<String> projectIds) {
        return configurationRepository.findAllByProjectIdIn(projectIds);
    }

    @Override
    @NotNull
    public Map<String, Long> getConfigurationsRevisions() {
        Iterable<RtConfigurationEntity> configurations = configurationRepository.findAll();
        // Collectors.toMap throws IllegalStateException on duplicate project ids and
        // NullPointerException if any last revision is null.
        return StreamSupport.stream(configurations.spliterator(), false)
                .collect(Collectors.toMap(RtConfigurationEntity::getProjectId, RtConfigurationEntity::getLastRevision));
    }

    @Override
    @NotNull
    public Map<String, RtConfigurationEntity> getConfigurationsMap() {
        // Keyed by project id; duplicate project ids make toMap throw IllegalStateException.
        return StreamSupport.stream(configurationRepository.findAll().spliterator(), false)
                .collect(Collectors.toMap(RtConfigurationEntity::getProjectId, Function.identity()));
    }

    private boolean canSave() {
        // Writes are allowed only while the injected entity manager reports itself open.
        return entityManager.isOpen();
    }
}
