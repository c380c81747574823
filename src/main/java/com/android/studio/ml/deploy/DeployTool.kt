/*
 * Registers the deploy tool with the agent framework. It supplies the name "deploy", an icon and
 * fixed progress and completion labels. For each invocation it builds a DeployToolHandler that
 * gets the tool context and parsed arguments unchanged. The annotation carries the summary,
 * description and two examples, for Run and Debug mode.
 */
package com.android.studio.ml.deploy

import com.android.studio.ml.icons.AndroidToolIcon
import com.google.aiplugin.agents.Tool
import com.google.aiplugin.agents.tools.ToolContext
import com.google.aiplugin.agents.tools.ToolDescription

/**
 * Deploy the application.
 */
@ToolDescription(
  summary = "Deploys an application to an Android device",
  description =
    """
      An application can be deployed in Run or Debug modes. Using Debug mode will start a 
      debugger and attach it to the app.
      
      Invoking this tool will also automatically trigger the build system to build the application.
    """,
  examples = [
    "deploy(ANDROID_APP,My_Project.app,DEFAULT_ACTIVITY, RUN)",
    "deploy(ANDROID_APP,My_Project.app,DEFAULT_ACTIVITY, DEBUG)"],
)
class DeployTool() : Tool<DeployToolArgs> {
  override val name = "deploy"
  override val icon = AndroidToolIcon.DEPLOY

  /**
   * Both labels are constant and ignore the arguments.
   */
  override fun getRunningDisplayText(args: DeployToolArgs): String {
    return "Deploying app"
  }

  override fun getCompletedDisplayText(args: DeployToolArgs): String {
    return "Deployed app"
  }

  /**
   * A fresh handler is made per call; the tool itself holds no state between deployments.
   */
  override fun createHandler(context: ToolContext, args: DeployToolArgs): DeployToolHandler {
    return DeployToolHandler(context, args)
  }
}
