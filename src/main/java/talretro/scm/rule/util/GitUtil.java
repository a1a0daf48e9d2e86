/*
 * Resolves the remote branch name and remote repository URL for the current Git working copy. An
 * explicit non-blank argument wins; otherwise git commands are run through CommandUtil. Both
 * public methods turn a GitCommandException into an empty string, so callers see "" on any
 * failure. The branch lookup runs in order: list the local branches, pick the starred non-detached
 * one, read its merge ref from git config, then strip the refs/heads/ prefix.
 */
package talretro.scm.rule.util;

import talretro.scm.rule.exception.GitCommandException;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class GitUtil {
	
	public static String fetchRemoteBranch(String branchName) {
		List<String> branchRemoteInfo;
		String remoteBranch = "";
		try {
			if (StringUtils.isNotBlank(branchName)) {
				remoteBranch = branchName.trim();
			} else {
				List<String> localBranchInfo = CommandUtil.exec("git branch");
				String localBranch = parseLocalBranchInfo(localBranchInfo);
				// For example, local branch feature runs "git config branch.feature.merge", whose
				// output refs/heads/feature parses to feature.
				branchRemoteInfo = CommandUtil.exec("git config branch." + localBranch + ".merge");
				remoteBranch = parseBranchRemoteInfo(branchRemoteInfo);
			}
		} catch (GitCommandException e) {
			// Also reached when no current branch is found, because parseLocalBranchInfo throws.
			remoteBranch = "";
		}
		return remoteBranch;
	}
	
	public static String fetchRemoteUrl(String srcRoot) {
		if (StringUtils.isNotBlank(srcRoot)) {
			return srcRoot.trim();
		}
		try {
			List<String> remoteOriginInfo = CommandUtil.exec("git remote");
			if (remoteOriginInfo.isEmpty()
					|| StringUtils.isBlank(remoteOriginInfo.get(0))) {
				return "";
			}
			// Only the first listed remote is used, e.g. origin gives "git config
			// remote.origin.url".
			String remoteOrigin = remoteOriginInfo.get(0).trim();
			List<String> remoteUrlInfo = CommandUtil.exec("git config remote." + remoteOrigin + ".url");
			if (remoteUrlInfo.isEmpty()
					|| StringUtils.isBlank(remoteUrlInfo.get(0))) {
				return "";
			}
			return remoteUrlInfo.get(0).trim();
		} catch (GitCommandException e) {
			return "";
		}
	}
	
	private static String parseBranchRemoteInfo(List<String> branchRemoteInfo) {
		String remoteBranch = "";
		if (branchRemoteInfo.isEmpty()
				|| StringUtils.isBlank(branchRemoteInfo.get(0))) {
			return remoteBranch;
		} else {
			String line = branchRemoteInfo.get(0).trim();
			// find() takes everything after the first refs/heads/; a line without it yields "".
			Matcher matcher = Pattern.compile("refs/heads/(.*)").matcher(line);
			if (matcher.find()) {
				remoteBranch = matcher.group(1);
			}
		}
		return remoteBranch;
	}
	
	private static String parseLocalBranchInfo(List<String> localBranchInfo) throws GitCommandException {
		String localBranch = null;
		for (String line : localBranchInfo) {
	        // A detached HEAD line such as "* (HEAD detached at abc)" matches, so it is never
	        // taken as the branch.
	        Matcher matcher = Pattern.compile("\\*\\s\\(.*detached\\s.*\\)").matcher(line);
	        if (line.startsWith("*") && !matcher.find()) {
	            localBranch = line.substring(1).trim();
	            break;
	        }
		}
		if (localBranch == null) {
			throw new GitCommandException("当前不在任何分支上");
		}
		return localBranch;
	}


}
