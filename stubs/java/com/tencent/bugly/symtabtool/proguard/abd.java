package com.tencent.bugly.symtabtool.proguard;

import com.google.gson.annotations.SerializedName;
import lombok.Getter;

/**
 * Stand-in for the pipeline SDK's base parameter class: the keys that the agent writes into every
 * task's input.json.
 */
@Getter
public class abd {
    @SerializedName("pipeline.build.id")
    private String pipelineBuildId;
    @SerializedName("project.name")
    private String projectName;
    @SerializedName("pipeline.name")
    private String pipelineName;
    @SerializedName("bkWorkspace")
    private String bkWorkspace;
}
