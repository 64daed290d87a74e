/*
 * Spring MVC controller that serves the RT server's plain-text and JSON HTTP endpoints: a liveness
 * message, the list of links to a work item, two configuration-change notifications, and a request
 * to start collecting repositories for a project. Whether the node is a reader or a collector is
 * decided on each call by isReaderNode. Reader nodes refuse the three change and collection
 * endpoints. Instead, on each link request they reload the stored configurations into the
 * in-memory configuration model. Collector nodes compare stored configuration revisions with the
 * configuration service and write back only what the service returns.
 */
package com.siemens.polarion.rt.dataprovider.controller;

import com.polarion.core.config.Configuration;
import com.siemens.polarion.rt.benchmarks.RtBenchmark;
import com.siemens.polarion.rt.benchmarks.RtBenchmarkTime;
import com.siemens.polarion.rt.collectors.RtCollectEngine;
import com.siemens.polarion.rt.communication.RtRepositoryId;
import com.siemens.polarion.rt.communication.connection.links.RtLinkData;
import com.siemens.polarion.rt.dataprovider.config.RtConfigurationModel;
import com.siemens.polarion.rt.dataprovider.config.impl.RtConfigurationIdsGenerator;
import com.siemens.polarion.rt.dataprovider.model.RtConfigurationEntity;
import com.siemens.polarion.rt.dataprovider.service.RtConfigurationService;
import com.siemens.polarion.rt.dataprovider.service.RtDataProviderService;
import com.siemens.polarion.rt.parsers.api.model.RtObjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RtDataProviderController {
    private RtDataProviderService dataProviderService;
    private RtConfigurationService configurationService;
    private RtCollectEngine collectEngine;
    /**
     * In-memory configuration model; this class refreshes it only on reader nodes, inside
     * listLinks.
     */
    private RtConfigurationModel configurationModel;

    /**
     * Spring calls these setters after construction, so every dependency field is null until
     * injection has finished.
     */
    @Autowired
    public void setDataProviderService(@NotNull RtDataProviderService dataProviderService) {
        this.dataProviderService = dataProviderService;
    }

    @Autowired
    public void setConfigurationService(@NotNull RtConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Autowired
    public void setCollectEngine(@NotNull RtCollectEngine collectEngine) {
        this.collectEngine = collectEngine;
    }

    @Autowired
    public void setConfigurationModel(@NotNull RtConfigurationModel configurationModel) {
        this.configurationModel = configurationModel;
    }

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public @ResponseBody
    String index() {
        return "RT server is running";
    }

    @RequestMapping(value = "/links/{projectId}/wi/{id}/list", method = RequestMethod.GET)
    public @ResponseBody
    List<RtLinkData> listLinks(@PathVariable("projectId") String projectId, @PathVariable("id") String id) {
        // The timer starts before the configuration refresh, so the logged duration covers both
        // the refresh and the link query.
        RtBenchmarkTime bmTime = RtBenchmark.createTime();
        // Reader nodes return early from the change endpoints, so they never apply change
        // notifications; pulling all stored configurations here keeps their model current before
        // links are read.
        if (isReaderNode()) {
            Map<String, RtConfigurationEntity> configurationsMap = dataProviderService.getConfigurationsMap();
            configurationModel.updateConfiguration(configurationsMap);
        }
        // The object type is fixed to WORK_ITEM because this route only addresses work items
        // ("/wi/").
        List<RtLinkData> linkData = dataProviderService.listLinks(projectId, RtObjectType.WORK_ITEM, id);
        RtBenchmark.log(RtBenchmark.Actions.REQUEST_LINKS,
                RtBenchmark.What.OVERVIEW,
                "Project:" + projectId + " WI:" + id,
                bmTime);
        return linkData;
    }

    @RequestMapping(value = "/configuration-change-all", method = RequestMethod.GET)
    public @ResponseBody
    String polarionStarted() {
        // Read-only nodes answer with a plain message rather than an error status, so callers must
        // check the text.
        if (isReaderNode()) {
            return "Current RT-node is only for read purposes.";
        }

        // Stored revisions are keyed by string; the configuration service returns only the entries
        // it judges outdated, and only those are written.
        Map<String, Long> confs = dataProviderService.getConfigurationsRevisions();
        Map<String, RtConfigurationEntity> confsToUpdate = configurationService.getConfigurationsToUpdate(confs);
        dataProviderService.updateConfigurations(confsToUpdate);
        return "RT Server was notified";
    }

    @RequestMapping(value = "/configuration-change/{projectId}", method = RequestMethod.GET)
    public @ResponseBody
    String configurationChanged(@PathVariable("projectId") String projectId) {
        if (isReaderNode()) {
            return "Current RT-node is only for read purposes.";
        }

        RtConfigurationEntity conf = dataProviderService.getConfiguration(projectId);
        // -1 is passed when nothing is stored, matching the entity's default revision; for
        // example, a stored revision of 5 becomes getConfigurationFor(projectId, 5).
        conf = configurationService.getConfigurationFor(projectId, conf == null ? -1 : conf.getLastRevision());
        // A null result is also passed to updateConfiguration; a non-null result that is not
        // filled is skipped, which leaves the stored configuration unchanged.
        if (conf == null || conf.isFilled()) {
            dataProviderService.updateConfiguration(projectId, conf);
        }

        return "RT Server was notified of change in " + projectId;
    }

    @RequestMapping(value = "/start-collection/{projectId}",
            method = RequestMethod.POST,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    public @ResponseBody
    String startCollection(@PathVariable("projectId") String projectId,
                           @RequestBody List<RtRepositoryId> repositoryIds) {
        if (isReaderNode()) {
            return "Current RT-node is only for read purposes.";
        }

        // Each category/repository pair is turned into one string id, and the Set merges duplicate
        // pairs before the engine is called.
        Set<String> stringRepositoryIds = repositoryIds.stream()
                .map(id -> RtConfigurationIdsGenerator.generateRepositoryId(id.categoryId, id.repositoryId))
                .collect(Collectors.toSet());
        collectEngine.startCollection(projectId, stringRepositoryIds);
        return "RT Server will start collection in " + projectId;
    }


    /**
     * A node counts as a reader when data collecting is disabled in the global RT configuration.
     */
    private boolean isReaderNode() {
        return !Configuration.getInstance().rt().dataCollectingEnabled();
    }
}
