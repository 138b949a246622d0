/*
 * Runs the album-transfer workflow on music_download rows. A link is parsed into a pending row,
 * queued with the next number, claimed by a server and downloaded with the qobuz-dl command. The
 * result is zipped, uploaded to OSS on servers 1 and 2, and deleted after expiry. State moves
 * through strings written by update and processBuilder, and progress is written back line by line
 * while the download runs. Download links are presigned OSS URLs or per-server base URLs with the
 * file name appended.
 */
package com.yh.dl.musicDownload.service;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.yh.dl.musicDownload.mapper.MusicDownloadMapper;
import com.yh.dl.musicDownload.model.MusicDownload;
import com.yh.dl.musicDownload.model.SearchDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;

@Service
public class MusicDownloadService {

    // 专辑页选择器
    private static final String ALBUM_TITLE_SELECTOR = "h1.album-meta__title";
    /**
     * Each matched span's text is one track; eachText keeps page order and leaves out elements
     * with no text.
     */
    private static final String TRACK_TITLE_SELECTOR = "span.track__title";
    // qobuz-dl 每行输出中的进度，例如 "42%"
    private static final Pattern PROGRESS_PATTERN = Pattern.compile("(\\d{1,3})%");
    /**
     * Relative to the working directory; it holds both the per-task download folder and the
     * finished <id>.zip.
     */
    private static final String DOWNLOAD_DIR = "Qobuz Downloads";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the lifetime given to presigned OSS links.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    @Autowired
    private MusicDownloadMapper mapper;

    /**
     * Connection settings for the OSS client that withOss builds anew on each call.
     */
    @Value("${oss.endpoint}")
    private String ossEndpoint;
    @Value("${oss.accessKeyId}")
    private String ossAccessKeyId;
    @Value("${oss.accessKeySecret}")
    private String ossAccessKeySecret;
    @Value("${oss.bucketName}")
    private String ossBucketName;
    /**
     * Base URLs to which a file name is appended verbatim, so each must end with a separator: a
     * base ending in "/" and 12.zip give that base followed by 12.zip.
     */
    @Value("${m3Url4}")
    private String m3Url4;
    @Value("${m3Url5}")
    private String m3Url5;
    @Value("${m3Url6}")
    private String m3Url6;

    public Integer getUidByUserName(String userName) {
        return mapper.getUidByUserName(userName);
    }

    public Integer getUserRemainingTransferQuantity(String userName) {
        return mapper.getUserRemainingTransferQuantity(userName);
    }

    public Integer getUserRemainingTransferQuantityByID(Long id) {
        return mapper.getUserRemainingTransferQuantityByID(id);
    }

    public void musicDownloadMinusN(String userName, Integer n) {
        mapper.musicDownloadMinusN(userName, n);
    }

    public void addDLNum(Long id, Integer num) {
        mapper.addDLNum(id, num);
    }

    public List<Map<String, Object>> getUIdsIsVIP() {
        return mapper.getUIdsIsVIP();
    }

    public List<MusicDownload> getDeleteData(Integer serviceId) {
        return mapper.getDeleteData(serviceId);
    }

    public void upDateTimeOutTask() {
        mapper.upDateTimeOutTask();
    }

    public MusicDownload getOne(Long id) {
        return mapper.selectById(id);
    }

    /**
     * The id must parse as a long and name an existing row; the result is the stored name, such as
     * 12.zip.
     */
    public String getFileName(String id) {
        return mapper.selectById(Long.parseLong(id)).getFileName();
    }

    // 用户的转存记录，新的在前，不含已删除
    public IPage<MusicDownload> list(Integer uid, int pageSize, int pageNum) {
        // Page takes the page number first, the reverse of this method's parameter order, and
        // pageNum starts at 1. With three rows, one of them 删除, and pageSize 1, page 1 holds the
        // higher remaining id and the count is 2.
        return mapper.selectPage(new Page<>(pageNum, pageSize), new QueryWrapper<MusicDownload>()
                .eq("uid", uid).ne("state", "删除").orderByDesc("id"));
    }

    public void delete(Long id) {
        update(id, "删除");
    }

    // 排到队尾：number 为当前最大 number + 1
    public void startTransfer(Long id, Integer soundQuality) {
        // The maximum is taken over every row, whatever its state. IFNULL makes an empty table
        // give 0, so the first queued row gets 1; with a highest number of 41 the row gets 42.
        Number max = (Number) mapper.selectObjs(new QueryWrapper<MusicDownload>().select("IFNULL(MAX(number), 0)")).get(0);
        // Only the set fields are written, so uid, url and points stay as stored.
        MusicDownload m = new MusicDownload();
        m.setId(id);
        m.setSoundQuality(soundQuality);
        m.setState("中转队列中");
        m.setNumber(max.intValue() + 1);
        mapper.updateById(m);
    }

    public Long getNumberOfQueues() {
        return mapper.selectCount(new QueryWrapper<MusicDownload>().eq("state", "中转队列中"));
    }

    public Long getInTransitQueueCount(String serviceType) {
        // like wraps the value in wildcards, so any type containing serviceType matches.
        return mapper.selectCount(new QueryWrapper<MusicDownload>().eq("state", "中转队列中").like("type", serviceType));
    }

    // 转存中和存储中的任务数，serviceNumber 为 null 时统计所有服务器
    public Long getTransferringAndDepositingCountByServiceNumber(Integer serviceNumber) {
        // The boolean first argument drops the service_id condition entirely when serviceNumber is
        // null.
        return mapper.selectCount(new QueryWrapper<MusicDownload>().in("state", "转存中", "存储中")
                .eq(serviceNumber != null, "service_id", serviceNumber));
    }

    public MusicDownload claimTask(Integer serviceId, String serviceType) {
        // claimTask reports how many rows it changed. Only a positive count leads to reading back
        // the row claimed for this server; otherwise the result is null.
        return mapper.claimTask(serviceId, serviceType) > 0 ? mapper.getClaimedTask(serviceId) : null;
    }

    public List<SearchDTO> search(String query, String platform, String region) {
        try {
            // Any IOException is rethrown unchecked, so callers see a runtime failure rather than
            // an empty list.
            return QobuzSearchService.searchAlbums(query, region, platform);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<String> parseTracks(String url) throws IOException {
        return albumPage(url).select(TRACK_TITLE_SELECTOR).eachText();
    }

    // 解析专辑链接并加入待转存，积分为曲目数；解析失败返回 0
    public int linkCheck(String url, Integer uid) {
        Document page;
        try {
            // A fetch failure, whether a timeout, a bad host or an error status, returns 0 without
            // inserting anything.
            page = albumPage(url);
        } catch (IOException e) {
            return 0;
        }
        List<String> tracks = page.select(TRACK_TITLE_SELECTOR).eachText();
        // A page with no track titles also inserts nothing.
        if (tracks.isEmpty()) {
            return 0;
        }
        MusicDownload m = new MusicDownload();
        m.setUid(uid);
        m.setUrl(url);
        // text() of no match is an empty string, so the name can be empty.
        m.setName(page.select(ALBUM_TITLE_SELECTOR).text());
        m.setType("qobuz");
        m.setState("待转存");
        // Points equal the track count: four tracks give 4.
        m.setPoints(tracks.size());
        // number stays 0 until startTransfer places the row in the queue.
        m.setNumber(0);
        m.setSchedule(0);
        mapper.insert(m);
        return 1;
    }

    private Document albumPage(String url) throws IOException {
        return Jsoup.connect(url.replaceFirst("^.*?qobuz\\.com", QobuzSearchService.BASE_URL)).timeout(10000).get();
    }

    // 用 qobuz-dl 下载专辑，打包为 <id>.zip，服务器 1、2 上传到 OSS
    public void processBuilder(MusicDownload m) {
        // The album id is the last path segment. split drops trailing empty strings, so a trailing
        // slash still yields it: .../album/quiet-rooms/qr77st gives qr77st.
        String[] ss = m.getUrl().split("/");
        // Each task downloads into its own folder named by id, so concurrent tasks do not mix
        // files.
        Path dir = Paths.get(DOWNLOAD_DIR, m.getId().toString());
        Path zip = Paths.get(DOWNLOAD_DIR, m.getId() + ".zip");
        try {
            ProcessBuilder processBuilder = new ProcessBuilder("qobuz-dl", "dl", "--no-db", "-q", String.valueOf(m.getSoundQuality()),
                    "-d", dir.toString(), "https://play.qobuz.com/album/" + ss[ss.length - 1]);
            // Merging stderr into stdout lets one reader drain all output, so the child cannot
            // stall on an unread error pipe.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                // Only the first percentage on a line counts. A line containing 42% writes
                // schedule 42 through a fresh object, so no other column changes.
                Matcher matcher = PROGRESS_PATTERN.matcher(line);
                if (matcher.find()) {
                    MusicDownload progress = new MusicDownload();
                    progress.setId(m.getId());
                    progress.setSchedule(Integer.parseInt(matcher.group(1)));
                    mapper.updateById(progress);
                }
            }
            // A non-zero exit, a missing folder or an empty folder each counts as failure. waitFor
            // is reached only after the output stream has ended.
            if (process.waitFor() != 0 || !Files.isDirectory(dir) || isEmpty(dir)) {
                update(m.getId(), "转存失败");
                return;
            }
            // 存储中 covers the zip and upload phase.
            update(m.getId(), "存储中");
            zip(dir, zip);
            // The zip sits beside the folder, not inside it, so removing the folder keeps the
            // archive on disk.
            FileSystemUtils.deleteRecursively(dir);
            m.setFileName(zip.getFileName().toString());
            // Servers 1 and 2 also upload the archive; the local zip is kept either way.
            if (m.getServiceId() == 1 || m.getServiceId() == 2) {
                withOss(oss -> oss.putObject(ossBucketName, m.getFileName(), zip.toFile()));
            }
            m.setState("转存完成");
            m.setSchedule(100);
            m.setExpirationTime(LocalDateTime.now().plusHours(24));
            // Writes every non-null field of m, including fileName, state 转存完成, schedule 100 and
            // an expiry 24 hours from now.
            mapper.updateById(m);
        } catch (Exception e) {
            System.out.println("转存失败:" + m.getId() + " " + e.getMessage());
            // Any exception from the process, the zipping or the upload ends the task as 转存失败.
            update(m.getId(), "转存失败");
        }
    }

    public URL getOssUrl(String fileName) {
        // The signed link expires one day after it is generated.
        return withOss(oss -> oss.generatePresignedUrl(ossBucketName, fileName, new Date(System.currentTimeMillis() + DAY_MILLIS)));
    }

    public URL getM3Url4(String fileName) {
        return url(m3Url4 + fileName);
    }

    public URL getM3Url5(String fileName) {
        return url(m3Url5 + fileName);
    }

    public URL getM3Url6(String fileName) {
        return url(m3Url6 + fileName);
    }

    // 删除过期文件（服务器 1、2 还有 OSS 对象）和记录
    public void deleteDataGQ(MusicDownload m) {
        try {
            // The local zip is removed first, on every server. A failure to delete is rethrown
            // before the OSS object or the row is touched.
            Files.deleteIfExists(Paths.get(DOWNLOAD_DIR, m.getFileName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (m.getServiceId() == 1 || m.getServiceId() == 2) {
            withOss(oss -> oss.deleteObject(ossBucketName, m.getFileName()));
        }
        // The row is removed outright, so it no longer appears even as 删除.
        mapper.deleteById(m.getId());
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            // Converting to an unchecked exception lets the getM3Url methods skip a throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    // 每次调用新建 OSS 客户端，用完关闭
    private <T> T withOss(Function<OSS, T> call) {
        // A new client per call, shut down in finally even when the call throws.
        OSS oss = new OSSClientBuilder().build(ossEndpoint, ossAccessKeyId, ossAccessKeySecret);
        try {
            return call.apply(oss);
        } finally {
            oss.shutdown();
        }
    }

    /**
     * Writes only the state column; the other fields stay null on this object and updateById skips
     * them.
     */
    private void update(Long id, String state) {
        MusicDownload m = new MusicDownload();
        m.setId(id);
        m.setState(state);
        mapper.updateById(m);
    }

    /**
     * try-with-resources closes the directory stream. Any entry, whether file or folder, makes the
     * directory non-empty.
     */
    private static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.findAny().isEmpty();
        }
    }

    private static void zip(Path dir, Path zip) throws IOException {
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out);
             Stream<Path> files = Files.walk(dir)) {
            // walk also yields the root and its subfolders, which the filter drops; folders appear
            // only as prefixes of entry names.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the task folder, for example Artist - Album/01.
                // Title.flac.
                zos.putNextEntry(new ZipEntry(dir.relativize(file).toString()));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }
}
