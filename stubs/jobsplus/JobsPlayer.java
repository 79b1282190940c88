// Stand-in for a player with the Jobs+ mod installed: the method Jobs+ adds to the player, and
// the jobs it returns, each with its id and the player's level in it.
package jobsplus;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

public final class JobsPlayer extends LocalPlayer {
    private final List<Job> jobs;

    public JobsPlayer(List<Job> jobs) {
        this.jobs = jobs;
    }

    public List<Job> jobsplus$getJobs() {
        return jobs;
    }

    public static final class Job {
        private final JobInstance jobInstance;
        private final int level;

        public Job(ResourceLocation location, int level) {
            this.jobInstance = new JobInstance(location);
            this.level = level;
        }

        public JobInstance getJobInstance() {
            return jobInstance;
        }

        public int getLevel() {
            return level;
        }
    }

    public static final class JobInstance {
        private final ResourceLocation location;

        JobInstance(ResourceLocation location) {
            this.location = location;
        }

        public ResourceLocation getLocation() {
            return location;
        }
    }
}
